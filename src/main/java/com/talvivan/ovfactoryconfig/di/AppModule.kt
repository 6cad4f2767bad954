/*
 * Supplies the Dagger graph with Android services and shared helpers, all built from the
 * Application handed to the constructor, which is itself exposed through the @get:Provides getter.
 * BleManager is the one @Singleton binding. It is assembled from the Bluetooth adapter, the
 * application Context and a Moshi instance that registers XRDeviceRequestAdapter. The other
 * providers are unscoped and run again on each injection.
 */
package com.talvivan.ovfactoryconfig.di

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import app.ble.BleManager
import com.talvivan.ovconfigbluetooth.model.xr.XRDeviceRequestAdapter
import com.talvivan.ovfactoryconfig.R
import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(@get:Provides var application: Application) {

    @Provides
    fun provideBluetoothAdapter(app: Application): BluetoothAdapter? {
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return manager.adapter
    }

    @Provides
    @Singleton
    fun provideBluetoothClient(
            bluetoothAdapter: BluetoothAdapter?,
            context: Context,
            moshi: Moshi): BleManager {
        return BleManager(context, bluetoothAdapter, moshi)
    }

    @Provides
    fun provideContext(): Context {
        // Hands out the application context rather than an Activity, so the long-lived BleManager
        // singleton never keeps a screen alive.
        return application.applicationContext
    }

    @Provides
    fun provideMoshi(): Moshi {
        return Moshi.Builder()
                .add(XRDeviceRequestAdapter())
                .build()
    }

    @Provides
    fun provideSharedPreferences(app: Application): SharedPreferences {
        // HelpFragment opens the same file by the same R.string.prefs_name in private mode.
        return app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE)
    }
}
