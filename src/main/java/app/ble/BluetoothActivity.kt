package app.ble

import app.devicelist.DeviceListFragment

/**
 * What DeviceListFragment asks of the activity that hosts it.
 */
interface BluetoothActivity {

    /** The connected device is ready for requests. */
    fun onDeviceReady()

    /** The connection attempt or link ended; the list is shown again. */
    fun onConnectionEnded()

    /** The fragment was created and needs its BleManager. */
    fun onDeviceListCreated(fragment: DeviceListFragment)

    fun showConnecting()

    fun showMessage(message: String)
}
