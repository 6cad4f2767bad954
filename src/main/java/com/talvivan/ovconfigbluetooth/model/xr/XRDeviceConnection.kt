package com.talvivan.ovconfigbluetooth.model.xr

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.squareup.moshi.JsonDataException
import com.talvivan.ovconfigbluetooth.model.DeviceBluetoothController
import com.talvivan.ovconfigbluetooth.model.GattCommandHandler
import com.squareup.moshi.Moshi
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.UUID

/**
 * The GATT backend for XR transmitters and info boards. One characteristic of the XR service
 * carries every message: the app writes to it and the device answers by notification.
 *
 * Framing, both ways: a message is a 5-byte header, its type ([JSON_FRAME] for UTF-8 JSON text,
 * [FIRMWARE_FRAME] for a firmware image) then the payload length as a big-endian 32-bit number,
 * followed by the payload. The framed bytes go out in chunks of at most MTU - 3 bytes, one chunk
 * per write or notification, and the receiver joins chunks until the header's length is there.
 * The app writes a chunk only after the device acknowledged the one before.
 *
 * The device answers each JSON request with one JSON message. A whole firmware image is answered
 * with messageType "firmwareUpdateResponse" (status "ok" once the update has started, before the
 * device reboots, or an error text); messageType "log" carries a line for the app's log in data.
 */
class XRDeviceConnection(
    serviceBridge: DeviceBluetoothController,
    private val gatt: BluetoothGatt,
    moshi: Moshi
) : GattCommandHandler(serviceBridge) {

    companion object {
        val serviceUuid: UUID = UUID.fromString("5a3c0001-8e2b-4f6d-9b1a-7c2e4d6f8a10")
        val characteristicUuid: UUID = UUID.fromString("5a3c0002-8e2b-4f6d-9b1a-7c2e4d6f8a10")
        val clientConfigUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val JSON_FRAME: Byte = 'J'.code.toByte()
        const val FIRMWARE_FRAME: Byte = 'F'.code.toByte()
        const val HEADER_SIZE = 5
        const val DEFAULT_MTU = 23
    }

    private val messageAdapter = moshi.adapter(XRDeviceRequest::class.java)
    private val outgoing = LinkedList<ByteArray>()
    private var incoming = ByteArrayOutputStream()
    private var chunkSize = DEFAULT_MTU - 3
    private var notifying = false

    override fun getGatt(): BluetoothGatt = gatt

    private fun characteristic(): BluetoothGattCharacteristic? =
        gatt.getService(serviceUuid)?.getCharacteristic(characteristicUuid)

    /**
     * Writes the next chunk of the message being sent; does nothing once all are written.
     */
    @Suppress("DEPRECATION")
    override fun writeNextChunk() {
        val chunk = synchronized(outgoing) { outgoing.poll() } ?: return
        val characteristic = characteristic()
        if (characteristic == null) {
            serviceBridge.onError("XR service not found on the device")
            return
        }
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = chunk
        if (!gatt.writeCharacteristic(characteristic)) {
            serviceBridge.onError("Writing to the device failed")
        }
    }

    override fun discoverServices() {
        gatt.discoverServices()
    }

    override fun disconnect() {
        gatt.disconnect()
    }

    /** Queues a JSON message; the owner starts sending it with [writeNextChunk]. */
    override fun writeText(text: String) {
        queue(JSON_FRAME, text.toByteArray(Charsets.UTF_8))
    }

    /** Queues a firmware image and writes its first chunk. */
    override fun writeData(data: ByteArray) {
        queue(FIRMWARE_FRAME, data)
        writeNextChunk()
    }

    private fun queue(type: Byte, payload: ByteArray) {
        val framed = ByteBuffer.allocate(HEADER_SIZE + payload.size)
            .put(type).putInt(payload.size).put(payload).array()
        synchronized(outgoing) {
            for (start in framed.indices step chunkSize) {
                outgoing.add(framed.copyOfRange(start, minOf(start + chunkSize, framed.size)))
            }
        }
    }

    /** Notifications are on once the client configuration is written: the MTU comes next. */
    override fun onDescriptorWrite(descriptor: BluetoothGattDescriptor?) {
        if (notifying && descriptor?.uuid == clientConfigUuid) {
            serviceBridge.requestMtu()
        }
    }

    override fun notifyReady() {
        serviceBridge.onDeviceReady()
    }

    override fun isConnected(): Boolean = notifying

    /** Joins notified chunks and hands on each whole message. */
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic?) {
        if (characteristic?.uuid != characteristicUuid) return
        val bytes = synchronized(this) {
            incoming.write(characteristic.value ?: return)
            val received = incoming.toByteArray()
            if (received.size < HEADER_SIZE) return
            val length = ByteBuffer.wrap(received, 1, 4).int
            if (received.size < HEADER_SIZE + length) return
            incoming = ByteArrayOutputStream()
            incoming.write(received, HEADER_SIZE + length, received.size - HEADER_SIZE - length)
            received.copyOf(HEADER_SIZE + length)
        }
        if (bytes[0] != JSON_FRAME) {
            serviceBridge.onError("Unexpected message type from the device")
            return
        }
        deliver(String(bytes, HEADER_SIZE, bytes.size - HEADER_SIZE, Charsets.UTF_8))
    }

    private fun deliver(json: String) {
        val message = try {
            messageAdapter.fromJson(json)
        } catch (e: IOException) {
            null
        } catch (e: JsonDataException) {
            null
        }
        when {
            message == null -> serviceBridge.onError("Unreadable message from the device")
            message.messageType == "log" -> serviceBridge.onLog(message.data ?: json)
            message.messageType == "firmwareUpdateResponse" && message.status == "ok" ->
                serviceBridge.onFirmwareUpdateStarted()
            message.messageType == "firmwareUpdateResponse" ->
                serviceBridge.onError(message.status ?: json)
            else -> serviceBridge.onDataReceived(json)
        }
    }

    @Suppress("DEPRECATION")
    override fun setNotifications(enable: Boolean) {
        val characteristic = characteristic()
        if (characteristic == null) {
            if (enable) serviceBridge.onError("XR service not found on the device")
            return
        }
        notifying = enable
        gatt.setCharacteristicNotification(characteristic, enable)
        val descriptor = characteristic.getDescriptor(clientConfigUuid) ?: return
        descriptor.value = if (enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor)
    }

    /** A failed MTU exchange keeps the default MTU. */
    override fun onMtuChanged(mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > DEFAULT_MTU) {
            chunkSize = mtu - 3
        }
        serviceBridge.onDeviceReady()
    }

    override fun startReceiving() {
        setNotifications(true)
    }
}
