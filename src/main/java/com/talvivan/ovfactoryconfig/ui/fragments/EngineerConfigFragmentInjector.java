/*
 * Hands an EngineerConfigFragment its ViewModelFactory by writing the fragment's viewModelFactory
 * field directly, with whatever value is passed.
 */
package com.talvivan.ovfactoryconfig.ui.fragments;

import com.talvivan.ovfactoryconfig.fragments.EngineerConfigFragment;
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory;

public final class EngineerConfigFragmentInjector {
   public static void setViewModelFactory(EngineerConfigFragment fragment, ViewModelFactory viewModelFactory) {
      fragment.viewModelFactory = viewModelFactory;
   }
}
