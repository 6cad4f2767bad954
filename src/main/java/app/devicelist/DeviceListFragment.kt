/*
 * Shows the Bluetooth devices found by a BleManager scan and switches between scanning, not-found,
 * connecting and error states by toggling the refresh button, progress bar, message text and list.
 * The fragment registers itself as a BleListener in onStart and removes itself in onStop, so the
 * manager's callbacks only reach it while it is started. The connected flag is shared by all of
 * these paths. While it is true, scan-state changes leave the views alone. It is saved across
 * recreation and read back in onActivityCreated, which restores the connecting screen or the last
 * scan state.
 */
package app.devicelist

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ble.BluetoothActivity
import app.ble.BleManager
import app.ble.BleManager.BleListener
import app.ble.R
import timber.log.Timber

/**
 * A fragment representing a list of Bluetooth devices.
 */
class DeviceListFragment :  Fragment(), DeviceListAdapter.DeviceListCallback, BleListener {

    // Manager to handle BLE
    lateinit var bluetoothService: BleManager


    private lateinit var refreshButton: ImageView
    private lateinit var progressIndicator: ProgressBar
    private lateinit var scanMessage: TextView
    private lateinit var deviceRecyclerView: RecyclerView
    /**
     * The adapter is created with the fragment, not with the view, so it outlives view recreation
     * and is reattached in onCreateView.
     */
    private val deviceAdapter = DeviceListAdapter(this)

    /**
     * Set to true only in onDeviceConnecting. It is cleared by onReady, onError and
     * onDisconnected, and restored from the saved bundle.
     */
    private var connected = false

    companion object {
        fun newInstance() = DeviceListFragment()
    }

    override fun onStop() {
        super.onStop()
        bluetoothService.removeListener(this)

    }

    override fun onStart() {
        super.onStart()
        bluetoothService.addListener(this)
    }

    fun refreshDevices() {
        // The check lets a caller trigger a rescan before the manager is assigned; in that case
        // the call does nothing.
        if (::bluetoothService.isInitialized) {
            bluetoothService.startScan()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //saving device connection state in case the screen is recreated
        if(isAdded && isVisible && userVisibleHint) {

            // The same string-resource key is read back in onActivityCreated. When the fragment is
            // not visible the key is absent, and restore then falls through to the scan-state
            // branch.
            outState.putBoolean(getString(R.string.connection_state), connected)
        }
    }

    override fun onReady() {
        connected = false
        if(activity is BluetoothActivity) {
            (activity as BluetoothActivity).onDeviceReady()
        }
    }

    override fun onError(message: String) {
        if(activity is BluetoothActivity) {
            (activity as BluetoothActivity).onConnectionEnded()
        }
        connected = false
        // The views are shown again so the user can rescan, and the error text replaces the scan
        // message.
        refreshButton.visibility = View.VISIBLE
        deviceRecyclerView.visibility = View.VISIBLE
        scanMessage.text = message

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if(activity is BluetoothActivity) {
            (activity as BluetoothActivity).onDeviceListCreated(this)
        } else {
            Timber.e("Device list fragment caller must implement BluetoothActivity")
            return
        }

        // With Bluetooth off, no LiveData observers are registered and no scan starts, so pressing
        // refresh is the only way forward.
        if (!bluetoothService.isBluetoothEnabled()) { //if Bluetooth is not enabled
            refreshButton.visibility = View.VISIBLE
            progressIndicator.visibility = View.INVISIBLE
            scanMessage.visibility = View.VISIBLE
            scanMessage.text =
                getString(R.string.bluetooth_required_message)
        } else {

            bluetoothService.devices.observe(this) { deviceList ->
                if (deviceList != null) {
                    deviceAdapter.setDevices(deviceList)
                }
            }

            bluetoothService.scanning.observe(this) { scanning ->
                if (!connected) {
                    if (scanning != null && scanning) {
                        refreshButton.visibility = View.INVISIBLE
                        progressIndicator.visibility = View.VISIBLE
                        scanMessage.setText(R.string.device_scan_message)
                    } else {
                        refreshButton.visibility = View.VISIBLE
                        progressIndicator.visibility = View.INVISIBLE
                        scanMessage.setText(R.string.device_not_found_message)
                    }
                }

            }

            // A fresh creation starts a scan right away; a recreation reuses the manager's current
            // state instead.
            if (savedInstanceState == null) {
                if (bluetoothService.isBluetoothEnabled()) {
                    refreshButton.visibility = View.INVISIBLE
                    progressIndicator.visibility = View.VISIBLE
                    scanMessage.setText(R.string.device_scan_message)
                    bluetoothService.startScan()
                }
            } else {

                // Example: the bundle holds true, so the fragment goes back to the connecting
                // screen and skips redrawing the list.
                if(savedInstanceState.containsKey(getString(R.string.connection_state)) && savedInstanceState.getBoolean(getString(R.string.connection_state))) { //connected
                    if(activity is BluetoothActivity) {
                        (activity as BluetoothActivity).showConnecting()
                    }
                    connected = savedInstanceState.getBoolean(getString(R.string.connection_state))
                    refreshButton.visibility = View.INVISIBLE
                    deviceRecyclerView.visibility = View.GONE
                    progressIndicator.visibility = View.GONE
                    scanMessage.setText(R.string.connecting_to_device)
                } else {

                    // This mirrors the scanning observer so the views match the current scan state
                    // as soon as they are restored.
                    if(bluetoothService.scanning.value != null && bluetoothService.scanning.value!!) {
                        refreshButton.visibility = View.INVISIBLE
                        progressIndicator.visibility = View.VISIBLE
                        scanMessage.setText(R.string.device_scan_message)
                    } else {
                        refreshButton.visibility = View.VISIBLE
                        progressIndicator.visibility = View.INVISIBLE
                        scanMessage.setText(R.string.device_not_found_message)
                    }

                    if(bluetoothService.devices.value != null) {
                        deviceAdapter.setDevices(bluetoothService.devices.value!!)
                    }
                }

            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.device_list_fragment, container, false)

        refreshButton = view.findViewById(R.id.refresh_button)
        refreshButton.setOnClickListener {
            // Each click starts a new scan, and the results arrive through the devices and
            // scanning observers.
            bluetoothService.startScan()
        }
        progressIndicator = view.findViewById(R.id.device_search_progress_indicator)
        scanMessage = view.findViewById(R.id.device_list_message)
        deviceRecyclerView = view.findViewById(R.id.device_list_view)
        deviceRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        deviceRecyclerView.adapter = deviceAdapter

        return view
    }

    override fun onDataReceived(data: String) {
    }

    override fun onLog(message: String) {
    }

    override fun onFirmwareUpdateStarted() {
    }

    override fun onNtpRebootFinished() {
    }

    override fun onFirmwareUpdateFinished() {
    }

    override fun onDeviceConnecting(device: BluetoothDevice) {
        connected = true
        // Scanning stops before connecting, and connected is set first so the scan-stop update
        // does not bring the list back.
        bluetoothService.stopScan(null)
        if(activity is BluetoothActivity) {
            (activity as BluetoothActivity).showConnecting()
        }
        refreshButton.visibility = View.INVISIBLE
        deviceRecyclerView.visibility = View.GONE
        progressIndicator.visibility = View.GONE
        scanMessage.setText(R.string.connecting_to_device)
        // Handler() binds to the calling thread's Looper, so connect runs on that thread 200 ms
        // after the scan stops.
        Handler().postDelayed({
            bluetoothService.connect(device)
        }, 200)
    }

    override fun onDisconnected() {
        if(activity is BluetoothActivity) {
            (activity as BluetoothActivity).showMessage(getString(R.string.device_disconnected))
            (activity as BluetoothActivity).onConnectionEnded()
        }

        // The activity is notified from any thread, but the views and the flag are only reset when
        // this runs on the main thread.
        if(Looper.getMainLooper().thread == Thread.currentThread()) {
            connected = false
            refreshButton.visibility = View.VISIBLE
            deviceRecyclerView.visibility = View.VISIBLE
            scanMessage.setText(R.string.device_not_found_message)
        }
    }
}
