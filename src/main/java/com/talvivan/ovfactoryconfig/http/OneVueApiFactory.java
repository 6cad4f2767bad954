/*
 * Supplies OneVueAPI to Dagger. get() takes a Retrofit from its provider on every call and passes
 * it, with the module, to provideOneVueApi, which builds the API through
 * NetworkModule.createOneVueApi.
 */
package com.talvivan.ovfactoryconfig.http;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class OneVueApiFactory implements Factory<OneVueAPI> {
   private final NetworkModule module;
   private final Provider<Retrofit> retrofitProvider;

   public OneVueApiFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
      this.module = module;
      this.retrofitProvider = retrofitProvider;
   }

   public static OneVueApiFactory create(NetworkModule module, Provider<Retrofit> retrofitProvider) {
      return new OneVueApiFactory(module, retrofitProvider);
   }

   public static OneVueAPI provideOneVueApi(NetworkModule module, Retrofit retrofit) {
      OneVueAPI api = module.createOneVueApi(retrofit);
      // A null from the module throws NullPointerException here instead of being injected.
      Preconditions.checkNotNull(api, "Cannot return null from a non-@Nullable @Provides method");
      return api;
   }

   @Override
   public OneVueAPI get() {
      return provideOneVueApi(this.module, this.retrofitProvider.get());
   }
}
