package com.talvivan.ovconfigbluetooth.model

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * Operations a connection backend provides alongside serviceBridge. getGatt is nullable, so
 * callers must handle having no BluetoothGatt.
 */
abstract class GattCommandHandler(val serviceBridge:DeviceBluetoothController) {

    abstract fun getGatt(): BluetoothGatt?
    abstract fun close()
    abstract fun discoverServices()
    abstract fun disconnect()
    abstract fun writeText(text: String)
    abstract fun writeData(data: ByteArray)
    abstract fun writeDescriptor(descriptor: BluetoothGattDescriptor?)
    abstract fun connect()
    abstract fun isConnected(): Boolean
    abstract fun readCharacteristic(characteristic:BluetoothGattCharacteristic?)
    abstract fun setNotifications(enable:Boolean)
    abstract fun requestMtu(mtu: Int, retries: Int)
    abstract fun startReceiving()
}
