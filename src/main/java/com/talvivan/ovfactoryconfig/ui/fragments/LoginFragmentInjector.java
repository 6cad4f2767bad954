/*
 * Hands a LoginFragment its ViewModelFactory by writing the fragment's viewModelFactory field
 * directly, with whatever value is passed.
 */
package com.talvivan.ovfactoryconfig.ui.fragments;

import com.talvivan.ovfactoryconfig.fragments.LoginFragment;
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory;

public final class LoginFragmentInjector {
   public static void setViewModelFactory(LoginFragment fragment, ViewModelFactory viewModelFactory) {
      fragment.viewModelFactory = viewModelFactory;
   }
}
