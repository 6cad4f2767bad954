/*
 * Builds a FactoryConfigViewModel from five providers: the Application, Moshi, FirmwareAPI,
 * OneVueAPI and BleManager. The constructor and create only store the providers, so no dependency
 * is resolved until get is called. Nothing is cached here, so each get makes a separate view
 * model. Whether the dependencies it receives are shared between view models depends on the
 * providers.
 */
package com.talvivan.ovfactoryconfig.viewmodel;

import android.app.Application;

import app.ble.BleManager;

import com.squareup.moshi.Moshi;
import com.talvivan.ovfactoryconfig.http.FirmwareAPI;
import com.talvivan.ovfactoryconfig.http.OneVueAPI;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FactoryConfigViewModelFactory implements Factory<FactoryConfigViewModel> {
   private final Provider<Application> applicationProvider;
   private final Provider<Moshi> moshiProvider;
   private final Provider<FirmwareAPI> firmwareApiProvider;
   private final Provider<OneVueAPI> oneVueApiProvider;
   private final Provider<BleManager> bleClientProvider;

   public FactoryConfigViewModelFactory(Provider<Application> applicationProvider, Provider<Moshi> moshiProvider, Provider<FirmwareAPI> firmwareApiProvider, Provider<OneVueAPI> oneVueApiProvider, Provider<BleManager> bleClientProvider) {
      this.applicationProvider = applicationProvider;
      this.moshiProvider = moshiProvider;
      this.firmwareApiProvider = firmwareApiProvider;
      this.oneVueApiProvider = oneVueApiProvider;
      this.bleClientProvider = bleClientProvider;
   }

   public static FactoryConfigViewModelFactory create(Provider<Application> applicationProvider, Provider<Moshi> moshiProvider, Provider<FirmwareAPI> firmwareApiProvider, Provider<OneVueAPI> oneVueApiProvider, Provider<BleManager> bleClientProvider) {
      return new FactoryConfigViewModelFactory(applicationProvider, moshiProvider, firmwareApiProvider, oneVueApiProvider, bleClientProvider);
   }

   @Override
   public FactoryConfigViewModel get() {
      // Java evaluates the arguments left to right, so each provider is queried once per call in
      // this order. The order must match FactoryConfigViewModel's constructor parameters.
      return new FactoryConfigViewModel(this.applicationProvider.get(), this.moshiProvider.get(), this.firmwareApiProvider.get(), this.oneVueApiProvider.get(), this.bleClientProvider.get());
   }
}
