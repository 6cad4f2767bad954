/*
 * Supplies FirmwareAPI to Dagger. get() takes a Retrofit from its provider on every call and
 * passes it, with the module, to provideFirmwareApi. That method builds the API through
 * NetworkModule.createFirmwareApi.
 */
package com.talvivan.ovfactoryconfig.http;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class FirmwareApiFactory implements Factory<FirmwareAPI> {
   private final NetworkModule module;
   private final Provider<Retrofit> retrofitProvider;

   public FirmwareApiFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
      this.module = module;
      this.retrofitProvider = retrofitProvider;
   }

   public static FirmwareApiFactory create(NetworkModule module, Provider<Retrofit> retrofitProvider) {
      return new FirmwareApiFactory(module, retrofitProvider);
   }

   public static FirmwareAPI provideFirmwareApi(NetworkModule module, Retrofit retrofit) {
      FirmwareAPI api = module.createFirmwareApi(retrofit);
      // A null from the module throws NullPointerException here instead of reaching whatever
      // injects the API.
      Preconditions.checkNotNull(api, "Cannot return null from a non-@Nullable @Provides method");
      return api;
   }

   @Override
   public FirmwareAPI get() {
      return provideFirmwareApi(this.module, this.retrofitProvider.get());
   }
}
