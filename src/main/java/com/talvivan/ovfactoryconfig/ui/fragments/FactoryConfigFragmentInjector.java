/*
 * Hands a FactoryConfigFragment its ViewModelFactory by writing the fragment's viewModelFactory
 * field directly, with whatever value is passed.
 */
package com.talvivan.ovfactoryconfig.ui.fragments;

import com.talvivan.ovfactoryconfig.fragments.FactoryConfigFragment;
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory;

public final class FactoryConfigFragmentInjector {
   public static void setViewModelFactory(FactoryConfigFragment fragment, ViewModelFactory viewModelFactory) {
      fragment.viewModelFactory = viewModelFactory;
   }
}
