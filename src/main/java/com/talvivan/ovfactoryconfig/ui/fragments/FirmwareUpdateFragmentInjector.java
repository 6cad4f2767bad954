/*
 * Hands a FirmwareUpdateFragment its ViewModelFactory by writing the fragment's viewModelFactory
 * field directly, with whatever value is passed.
 */
package com.talvivan.ovfactoryconfig.ui.fragments;

import com.talvivan.ovfactoryconfig.fragments.FirmwareUpdateFragment;
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory;

public final class FirmwareUpdateFragmentInjector {
   public static void setViewModelFactory(FirmwareUpdateFragment fragment, ViewModelFactory viewModelFactory) {
      fragment.viewModelFactory = viewModelFactory;
   }
}
