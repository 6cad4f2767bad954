/*
 * Obtains the BluetoothAdapter from AppModule using the Application, which it takes from
 * applicationProvider on each get().
 */
package com.talvivan.ovfactoryconfig.di;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BluetoothAdapterFactory implements Factory<BluetoothAdapter> {
   private final AppModule module;
   private final Provider<Application> applicationProvider;

   public BluetoothAdapterFactory(AppModule module, Provider<Application> applicationProvider) {
      this.module = module;
      this.applicationProvider = applicationProvider;
   }

   public static BluetoothAdapterFactory create(AppModule module, Provider<Application> applicationProvider) {
      return new BluetoothAdapterFactory(module, applicationProvider);
   }

   public static BluetoothAdapter provideBluetoothAdapter(AppModule module, Application application) {
      // Unlike the other provide methods in this package, this result is not null-checked, so a
      // null from the module is passed on as is to BleClientFactory and the activity.
      return module.provideBluetoothAdapter(application);
   }

   @Override
   public BluetoothAdapter get() {
      return provideBluetoothAdapter(this.module, this.applicationProvider.get());
   }
}
