/*
 * Builds a LoginViewModel from four providers: the Application, SharedPreferences, Moshi and
 * HostSelectionInterceptor. The constructor and create only store the providers, so nothing is
 * resolved until get. Each get makes a new view model, and its dependencies are shared only if the
 * providers share them.
 */
package com.talvivan.ovfactoryconfig.viewmodel;

import android.app.Application;
import android.content.SharedPreferences;

import com.squareup.moshi.Moshi;
import com.talvivan.ovfactoryconfig.http.HostSelectionInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModelFactory implements Factory<LoginViewModel> {
   private final Provider<Application> applicationProvider;
   private final Provider<SharedPreferences> sharedPreferencesProvider;
   private final Provider<Moshi> moshiProvider;
   private final Provider<HostSelectionInterceptor> interceptorProvider;

   public LoginViewModelFactory(Provider<Application> applicationProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<Moshi> moshiProvider, Provider<HostSelectionInterceptor> interceptorProvider) {
      this.applicationProvider = applicationProvider;
      this.sharedPreferencesProvider = sharedPreferencesProvider;
      this.moshiProvider = moshiProvider;
      this.interceptorProvider = interceptorProvider;
   }

   public static LoginViewModelFactory create(Provider<Application> applicationProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<Moshi> moshiProvider, Provider<HostSelectionInterceptor> interceptorProvider) {
      return new LoginViewModelFactory(applicationProvider, sharedPreferencesProvider, moshiProvider, interceptorProvider);
   }

   @Override
   public LoginViewModel get() {
      // The providers are queried once each, left to right, in the order of LoginViewModel's
      // constructor parameters.
      return new LoginViewModel(this.applicationProvider.get(), this.sharedPreferencesProvider.get(), this.moshiProvider.get(), this.interceptorProvider.get());
   }
}
