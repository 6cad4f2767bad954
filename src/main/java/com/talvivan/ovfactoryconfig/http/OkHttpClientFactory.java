/*
 * Supplies the OkHttpClient to Dagger from NetworkModule and a HostSelectionInterceptor. get()
 * pulls the interceptor from its provider first and then hands it to createOkHttpClient, so the
 * interceptor always exists before the client is built.
 */
package com.talvivan.ovfactoryconfig.http;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class OkHttpClientFactory implements Factory<OkHttpClient> {
   private final NetworkModule module;
   private final Provider<HostSelectionInterceptor> interceptorProvider;

   public OkHttpClientFactory(NetworkModule module, Provider<HostSelectionInterceptor> interceptorProvider) {
      this.module = module;
      this.interceptorProvider = interceptorProvider;
   }

   public static OkHttpClientFactory create(NetworkModule module, Provider<HostSelectionInterceptor> interceptorProvider) {
      return new OkHttpClientFactory(module, interceptorProvider);
   }

   public static OkHttpClient provideOkHttpClient(NetworkModule module, HostSelectionInterceptor interceptor) {
      OkHttpClient client = module.createOkHttpClient(interceptor);
      // A null client from the module throws NullPointerException here.
      Preconditions.checkNotNull(client, "Cannot return null from a non-@Nullable @Provides method");
      return client;
   }

   @Override
   public OkHttpClient get() {
      return provideOkHttpClient(this.module, this.interceptorProvider.get());
   }
}
