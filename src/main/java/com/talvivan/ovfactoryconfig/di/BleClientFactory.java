/*
 * Creates the BleManager by handing the Bluetooth adapter, a Context and a Moshi instance to
 * AppModule.provideBluetoothClient. get() resolves all three providers on each call, and the
 * static provideBleClient lets callers pass ready values instead. The component wraps this factory
 * in DoubleCheck, so the manager is built once and shared by the activity and the device list
 * fragment.
 */
package com.talvivan.ovfactoryconfig.di;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import app.ble.BleManager;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BleClientFactory implements Factory<BleManager> {
   private final AppModule module;
   private final Provider<BluetoothAdapter> bluetoothAdapterProvider;
   private final Provider<Context> contextProvider;
   private final Provider<Moshi> moshiProvider;

   public BleClientFactory(AppModule module, Provider<BluetoothAdapter> bluetoothAdapterProvider, Provider<Context> contextProvider, Provider<Moshi> moshiProvider) {
      this.module = module;
      this.bluetoothAdapterProvider = bluetoothAdapterProvider;
      this.contextProvider = contextProvider;
      this.moshiProvider = moshiProvider;
   }

   public static BleClientFactory create(AppModule module, Provider<BluetoothAdapter> bluetoothAdapterProvider, Provider<Context> contextProvider, Provider<Moshi> moshiProvider) {
      return new BleClientFactory(module, bluetoothAdapterProvider, contextProvider, moshiProvider);
   }

   public static BleManager provideBleClient(AppModule module, BluetoothAdapter bluetoothAdapter, Context context, Moshi moshi) {
      BleManager bleClient = module.provideBluetoothClient(bluetoothAdapter, context, moshi);
      Preconditions.checkNotNull(bleClient, "Cannot return null from a non-@Nullable @Provides method");
      return bleClient;
   }

   @Override
   public BleManager get() {
      // The providers are read left to right, so when none of these objects exist yet, the adapter
      // is created before the Context and Moshi.
      return provideBleClient(this.module, this.bluetoothAdapterProvider.get(), this.contextProvider.get(), this.moshiProvider.get());
   }
}
