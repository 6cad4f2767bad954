/*
 * Declares the operations a GATT connection handler must supply, such as chunked writes, turning
 * notifications on or off, service discovery and the MTU, descriptor and characteristic callbacks,
 * and keeps the DeviceBluetoothController given at construction as a public property.
 */
package com.talvivan.ovconfigbluetooth.model

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

abstract class GattCommandHandler(val serviceBridge:DeviceBluetoothController) {

    abstract fun getGatt(): BluetoothGatt?
    abstract fun writeNextChunk()
    abstract fun discoverServices()
    abstract fun disconnect()
    abstract fun writeText(text: String)
    abstract fun writeData(data: ByteArray)
    abstract fun onDescriptorWrite(descriptor: BluetoothGattDescriptor?)
    abstract fun notifyReady()
    abstract fun isConnected(): Boolean
    abstract fun onCharacteristicChanged(characteristic:BluetoothGattCharacteristic?)
    abstract fun setNotifications(enable:Boolean)
    abstract fun onMtuChanged(mtu: Int, status: Int)
    abstract fun startReceiving()
}
