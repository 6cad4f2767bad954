/*
 * Robolectric tests that drive XRDeviceConnection directly, using a shadow GATT and a controller
 * that records callbacks. An incoming frame, as built by framed, is the byte 'J', a four-byte
 * length and the JSON. Frames are fed in through onCharacteristicChanged, and each test compares
 * the recorded callbacks. The outgoing test sets an MTU, queues text with writeText and pulls one
 * chunk per writeNextChunk call.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.squareup.moshi.Moshi
import com.talvivan.ovconfigbluetooth.model.DeviceBluetoothController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class XRDeviceConnectionTest {
    /**
     * Only the callbacks under test append a tagged string, so the assertions check both the order
     * and the count of those calls.
     */
    private val events = mutableListOf<String>()
    private val bridge = object : DeviceBluetoothController {
        override fun onError(error: String) { events.add("error:$error") }
        override fun onDataReceived(data: String) { events.add("data:$data") }
        override fun onDeviceReady() { events.add("ready") }
        override fun onFirmwareUpdateStarted() { events.add("firmware") }
        override fun requestMtu() {}
        override fun onChunkWritten() {}
        override fun closeConnection() {}
        override fun onLog(message: String) { events.add("log:$message") }
        override fun getLogTag() = "test"
    }
    private val gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance("00:11:22:33:44:AA"))
    private val characteristic = BluetoothGattCharacteristic(
        XRDeviceConnection.characteristicUuid,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val connection = XRDeviceConnection(bridge, gatt, Moshi.Builder().add(XRDeviceRequestAdapter()).build())

    private fun framed(json: String): ByteArray {
        val payload = json.toByteArray()
        // ByteBuffer writes the int big-endian. For example, a 10-byte JSON becomes 15 bytes: 'J',
        // then 0,0,0,10, then the payload.
        return ByteBuffer.allocate(5 + payload.size).put('J'.code.toByte()).putInt(payload.size).put(payload).array()
    }

    @Suppress("DEPRECATION")
    @Test
    fun replyLongerThanOneMtuArrivesWhole() {
        // This JSON is 357 bytes, so its 362-byte frame arrives as 19 notifications of at most 20
        // bytes, the last one holding 2.
        val json = """{"messageType":"getResponse","status":"ok","callSign":"${"K".repeat(300)}"}"""
        framed(json).toList().chunked(20).forEach {
            characteristic.value = it.toByteArray()
            connection.onCharacteristicChanged(characteristic)
        }
        // Exactly one data event with the whole JSON means the connection held the partial frame
        // across notifications and stayed silent until the length was met.
        assertEquals(listOf("data:$json"), events)
    }

    @Suppress("DEPRECATION")
    @Test
    fun requestGoesOutInChunksOfTheAgreedMtu() {
        // The service carrying the test characteristic is registered and discovered on the shadow
        // GATT, which needs a callback set, so the characteristic is present on gatt for the
        // writes below.
        val service = BluetoothGattService(XRDeviceConnection.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {})
        shadowOf(gatt).addDiscoverableService(service)
        gatt.discoverServices()
        // With an MTU of 64, each write carries at most 61 bytes, since a GATT write spends 3
        // bytes on its header. The assertion in the loop checks that bound.
        connection.onMtuChanged(64, 0)
        // This JSON is 235 bytes, so its 240-byte frame needs four writes of 61, 61, 61 and 57
        // bytes. Ten calls leave room to spare.
        val json = """{"messageType":"set","callSign":"${"Q".repeat(200)}"}"""
        connection.writeText(json)
        val written = ByteArrayOutputStream()
        repeat(10) {
            connection.writeNextChunk()
            val chunk = shadowOf(gatt).latestWrittenBytes
            assertTrue(chunk.size <= 61)
            // Collection stops once the 5-byte header plus the JSON is gathered, so bytes seen on
            // later calls are ignored.
            if (written.size() < 5 + json.length) written.write(chunk)
        }
        assertEquals(framed(json).toList(), written.toByteArray().toList())
    }

    @Suppress("DEPRECATION")
    @Test
    fun firmwareResponseAndLogReachTheirCallbacks() {
        listOf(
            """{"messageType":"log","data":"boot"}""",
            """{"messageType":"firmwareUpdateResponse","status":"ok"}""",
            """{"messageType":"firmwareUpdateResponse","status":"Bad image"}"""
        ).forEach {
            characteristic.value = framed(it)
            connection.onCharacteristicChanged(characteristic)
        }
        // A log message reaches onLog with its data, and a firmware response with status ok
        // reaches onFirmwareUpdateStarted. Any other status reaches onError as the status text
        // itself.
        assertEquals(listOf("log:boot", "firmware", "error:Bad image"), events)
    }
}
