/*
 * Hands an EngineeringConfigFragment its ViewModelFactory by writing the fragment's
 * viewModelFactory field directly; the field takes whatever value is passed.
 */
package com.talvivan.ovfactoryconfig.ui.fragments;

import com.talvivan.ovfactoryconfig.fragments.EngineeringConfigFragment;
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory;

public final class EngineeringConfigFragmentInjector {
   public static void setViewModelFactory(EngineeringConfigFragment fragment, ViewModelFactory viewModelFactory) {
      fragment.viewModelFactory = viewModelFactory;
   }
}
