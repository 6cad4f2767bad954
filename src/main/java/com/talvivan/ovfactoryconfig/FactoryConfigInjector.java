/*
 * Writes dependencies straight into fields of FactoryConfigActivity, and the generated component
 * calls these setters on each inject with values taken from its providers. Each setter only
 * assigns, so calling one again replaces the earlier value.
 */
package com.talvivan.ovfactoryconfig;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

import app.ble.BleManager;

import com.talvivan.ovfactoryconfig.fragments.StepIndicator;
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory;

/**
 * Because it assigns the activity's fields directly, those fields cannot be private to the
 * activity.
 */
public final class FactoryConfigInjector {
   public static void setBluetoothAdapter(FactoryConfigActivity activity, BluetoothAdapter bluetoothAdapter) {
      activity.bluetoothAdapter = bluetoothAdapter;
   }

   public static void setBluetoothService(FactoryConfigActivity activity, BleManager bleClient) {
      activity.bluetoothService = bleClient;
   }

   public static void setProgressView(FactoryConfigActivity activity, StepIndicator stepIndicator) {
      activity.progressView = stepIndicator;
   }

   public static void setPreferences(FactoryConfigActivity activity, SharedPreferences preferences) {
      activity.sharedPreferences = preferences;
   }

   public static void setViewModelFactory(FactoryConfigActivity activity, ViewModelFactory viewModelFactory) {
      activity.viewModelFactory = viewModelFactory;
   }
}
