/*
 * Supplies the Retrofit instance to Dagger. NetworkModule.createRetrofit builds it from a Moshi,
 * an OkHttpClient and an Android Context. get() resolves all three providers on every call and
 * passes them to provideRetrofit, which rejects a null result, so nothing is cached in this class.
 */
package com.talvivan.ovfactoryconfig.http;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class RetrofitFactory implements Factory<Retrofit> {
   private final NetworkModule module;
   private final Provider<Moshi> moshiProvider;
   private final Provider<OkHttpClient> okHttpClientProvider;
   private final Provider<Context> contextProvider;

   public RetrofitFactory(NetworkModule module, Provider<Moshi> moshiProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<Context> contextProvider) {
      this.module = module;
      this.moshiProvider = moshiProvider;
      this.okHttpClientProvider = okHttpClientProvider;
      this.contextProvider = contextProvider;
   }

   public static RetrofitFactory create(NetworkModule module, Provider<Moshi> moshiProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<Context> contextProvider) {
      return new RetrofitFactory(module, moshiProvider, okHttpClientProvider, contextProvider);
   }

   public static Retrofit provideRetrofit(NetworkModule module, Moshi moshi, OkHttpClient okHttpClient, Context context) {
      Retrofit retrofit = module.createRetrofit(moshi, okHttpClient, context);
      // A null from createRetrofit throws NullPointerException here.
      Preconditions.checkNotNull(retrofit, "Cannot return null from a non-@Nullable @Provides method");
      return retrofit;
   }

   @Override
   public Retrofit get() {
      // Java evaluates arguments left to right, so the providers are resolved in this order:
      // Moshi, then OkHttpClient, then Context.
      return provideRetrofit(this.module, this.moshiProvider.get(), this.okHttpClientProvider.get(), this.contextProvider.get());
   }
}
