/*
 * Scans for BLE peripherals that advertise XRDeviceConnection.serviceUuid, connects GATT to a
 * chosen device, and hands the link to a GattCommandHandler session that speaks the device
 * protocol. GATT work such as connecting, discovering services and writing chunks is sent as
 * CommandType ordinals through bleHandler to the BleThread. Results the session reports through
 * the DeviceBluetoothController methods are posted to mainHandler, so BleListener callbacks run on
 * the main thread. Each outgoing command is recorded in pendingCommand under a 10 s timeout, and a
 * timeout or failed GATT callback resends it up to three times before reporting an error. Callers
 * begin with startScan or connect and end with close, which stops scans, drops the GATT link and
 * quits the thread.
 */
package app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.talvivan.ovconfigbluetooth.model.BluetoothCommand
import com.talvivan.ovconfigbluetooth.model.BluetoothCommand.CommandType
import com.talvivan.ovconfigbluetooth.model.DeviceBluetoothController
import com.talvivan.ovconfigbluetooth.model.GattCommandHandler
import com.talvivan.ovconfigbluetooth.model.xr.XRDeviceConnection
import com.squareup.moshi.Moshi
import java.util.LinkedList
import timber.log.Timber

/**
 * With a null bluetoothAdapter, startScan does nothing and isBluetoothEnabled returns false. The
 * class is the Handler.Callback for both mainHandler and bleHandler.
 */
@SuppressLint("NewApi")
class BleManager(val context: Context, private val bluetoothAdapter: BluetoothAdapter?, val moshi: Moshi) :
    Handler.Callback, DeviceBluetoothController {
    /**
     * Exposed read-only and cast to MutableLiveData internally; every update publishes a new
     * ArrayList rather than changing the old one.
     */
    val devices: LiveData<ArrayList<BluetoothDevice>> = MutableLiveData()
    /**
     * Set by connect and cleared by disconnectGatt; the reconnect scan matches results against its
     * address.
     */
    private var device: BluetoothDevice? = null
    val scanning: LiveData<Boolean> = MutableLiveData()

    private var gatt: BluetoothGatt? = null

    /**
     * The scan started by startScan stops after 20 s, and a command with no answer is retried
     * after 10 s.
     */
    private val scanTimeout: Long = 20000
    private val commandTimeout: Long = 10000

    /**
     * Handler() with no looper binds to the looper of the constructing thread, so scanHandler,
     * writeHandler and timeoutHandler run there and BleManager must be built on a Looper thread.
     */
    private val scanHandler = Handler()
    private val writeHandler = Handler()
    private lateinit var bleHandler: Handler
    private val foundAddresses = arrayListOf<String>()
    private val listeners = arrayListOf<BleListener>()
    /**
     * A quit HandlerThread cannot be started again, so connect builds a fresh one after close.
     */
    private var bleThread: HandlerThread = HandlerThread("BleThread", Process.THREAD_PRIORITY_AUDIO)
    private val mainHandler = Handler(Looper.getMainLooper(), this)
    private val timeoutHandler = Handler()
    /**
     * Runs when a command gets no answer within commandTimeout: it frees the write slot and
     * resends pendingCommand through retryCommand.
     */
    private val timeoutRunnable = Runnable {
        writeInProgress = false
        retryCommand()
    }
    /**
     * Counts resends of pendingCommand; writeData, the NONE case, a finished bond and giving up
     * all reset it to 0.
     */
    private var retryCount: Int = 0
    private var pendingCommand: BluetoothCommand? = null
    /**
     * Set by startFirmwareUpdate and cleared by onDeviceReady or close. While set, chunks are
     * written back to back and a dropped link leads to a rescan instead of a disconnect notice.
     */
    private var firmwareUpdating = false
    private var ntpRebooting = false
    /**
     * True from writeData until onDataReceived, onError or the timeout; writeData queues text
     * while it is set.
     */
    private var writeInProgress = false

    private var scanner: BluetoothLeScanner? = null
    /**
     * Held so close can stop a reconnect scan that is still running.
     */
    private var reconnectCallback: ScanCallback? = null
    private val serviceUuids = arrayOf(XRDeviceConnection.serviceUuid)

    /**
     * Any message sent here schedules restartScanForReconnect 105000 ms later. The inner Handler()
     * is created on the main looper because this callback runs there.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper(), Handler.Callback {
        Handler().postDelayed(
            Runnable {
                restartScanForReconnect()
            }, 105000
        )
        true
    })

    private var session: GattCommandHandler? = null

    /**
     * Keeps only results whose scan record lists one of serviceUuids and appends each new address
     * once to devices.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            if (result != null && result.scanRecord?.serviceUuids != null) {

                var filterDevice = false

                for (uuid in result.scanRecord!!.serviceUuids) {
                    if (serviceUuids.contains(uuid.uuid)) {
                        filterDevice = true
                        break
                    }
                }

                if (filterDevice) {


                    val list = ArrayList<BluetoothDevice>()
                    val currentList = devices.value
                    if (currentList != null) {
                        list.addAll(currentList)
                    }
                    Timber.tag(context.getString(R.string.bt_log_tag)).i("Found device ${result.device?.name}")
                    // The scan reports the same device many times, so foundAddresses keeps each
                    // address to a single entry. On the main thread the value is set at once, so
                    // the next result copies a list that holds this one; postValue serves any
                    // other thread.
                    if (result.device != null && !foundAddresses.contains(result.device?.address)) {
                        result.device?.address?.let { foundAddresses.add(it) }
                        list.add(result.device)
                        if (Looper.myLooper() == Looper.getMainLooper()) (devices as MutableLiveData<ArrayList<BluetoothDevice>>).value = list
                        else (devices as MutableLiveData<ArrayList<BluetoothDevice>>).postValue(list)
                    }
                }
            }
        }
    }

    /**
     * Becomes false in close; connect checks it to start a new BleThread before sending CONNECT.
     */
    private var threadAlive: Boolean = true


    /**
     * This callback serves both mainHandler and bleHandler. A message runs on the thread of the
     * handler it was sent through: ERROR and DISCONNECTED via mainHandler run on the main thread,
     * where listeners may touch views, and CONNECT via bleHandler runs on BleThread. Unknown codes
     * are still reported as handled.
     */
    override fun handleMessage(message: Message?): Boolean {
        // A null message matches no branch and is still reported as handled.
        when (message?.what) {
            CommandType.CONNECT.ordinal -> {
                connectGatt()
            }
            CommandType.DISCOVER_SERVICES.ordinal -> {
                discoverServices()
            }
            CommandType.DEVICE_READY.ordinal -> {
                notifyReady()
            }
            CommandType.DISCONNECTED.ordinal -> {
                notifyDisconnected()
            }
            CommandType.ERROR.ordinal -> {
                // Every ERROR sender passes a String in obj, which this cast relies on.
                notifyError(message.obj as String)
            }
            CommandType.WRITE_DATA.ordinal -> {
                writeNextChunk()
            }
            CommandType.RECEIVED_DATA.ordinal -> {
                notifyDataReceived(message.obj as String)
            }
            CommandType.FIRMWARE_UPDATE_FINISHED.ordinal -> {
                notifyFirmwareUpdateFinished()
            }
            CommandType.NTP_REBOOT_FINISHED.ordinal -> {
                notifyNtpRebootFinished()
            }
            CommandType.START_FIRMWARE_UPDATE.ordinal -> {
                // obj carries the firmware package from startFirmwareUpdate or, on a retry, from
                // pendingCommand.data.
                writeFirmwareBytes(message.obj as ByteArray)
            }
            CommandType.REBOOT_DEVICE.ordinal -> {
                // REBOOT_DEVICE and MANUAL_CHECK_IN only delegate to the session, so nothing
                // happens while session is null.
                session?.disconnect()
            }
            CommandType.MANUAL_CHECK_IN.ordinal -> {
                session?.discoverServices()
            }
            CommandType.DEVICE_FIRMWARE_UPDATE_STARTED.ordinal -> {
                notifyFirmwareUpdateStarted()
            }
            CommandType.LOG_MESSAGE.ordinal -> {
                notifyLog(message.obj as String)
            }
        }
        return true
    }

    /**
     * FIFO of texts waiting for the current write to finish; add appends at the tail and pop in
     * onDataReceived or onError takes the head.
     */
    private var writeQueue = LinkedList<String>()

    /**
     * bleHandler must exist before the first connect, so the thread starts here; scanner stays
     * null when the adapter is null.
     */
    init {
        bleThread.start()
        threadAlive = true
        bleHandler = Handler(bleThread.looper, this)
        scanner = bluetoothAdapter?.bluetoothLeScanner

    }

    /**
     * Clears the list and foundAddresses so devices seen earlier are reported again. setValue is
     * used, so this must run on the main thread. The LiveData is returned even when the adapter is
     * missing or off, in which case no scan starts.
     */
    fun startScan(): LiveData<ArrayList<BluetoothDevice>> {
        if (this.bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            val list = ArrayList<BluetoothDevice>()
            foundAddresses.clear()
            (devices as MutableLiveData<ArrayList<BluetoothDevice>>).value = list
            Timber.tag(context.getString(R.string.bt_log_tag)).i("Starting ble scanner scan")
            // The scanner is fetched again because the adapter is now known to be enabled.
            scanner = bluetoothAdapter.bluetoothLeScanner
            scanner?.startScan(scanCallback)
            (scanning as MutableLiveData<Boolean>).value = true
            scheduleScanStop()

        }
        return devices
    }

    /**
     * stopScan removes every pending scanHandler callback, so a scan stopped early leaves no stale
     * stop behind.
     */
    private fun scheduleScanStop() {
        scanHandler.postDelayed(
            {
                stopScan(this.scanCallback)
            },
            scanTimeout
        )
    }


    /**
     * Connection state, write status and service discovery drive the timeout, retry and reconnect
     * logic here, while data and descriptor events go to the session.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    // Stops the timeout started by connectGatt. A session is created only when the
                    // name prefix matches one of the four XR model codes; discovery is then
                    // recorded as pending and sent to BleThread.
                    BluetoothGatt.STATE_CONNECTED -> {
                        stopTimeout()
                        Timber.tag(context.getString(R.string.bt_log_tag)).i("State Connected")
                        val model = getDeviceModel()
                        if (model == context.getString(R.string.xr_transmitter_model_code) || model == context.getString(
                                R.string.xr_one_panel_model_code
                            ) || model == context.getString(
                                R.string.xr_two_panel_model_code
                            ) || model == context.getString(
                                R.string.xr_three_panel_model_code
                            )
                        ) {
                            session = XRDeviceConnection(this@BleManager, gatt, moshi)
                        }
                        pendingCommand = BluetoothCommand(CommandType.DISCOVER_SERVICES, "")
                        bleHandler.obtainMessage(CommandType.DISCOVER_SERVICES.ordinal).sendToTarget()
                    }
                    BluetoothGatt.STATE_CONNECTING -> {
                        Timber.tag(context.getString(R.string.bt_log_tag)).i("State Connecting")
                    }
                    BluetoothGatt.STATE_DISCONNECTING -> {
                        Timber.tag(context.getString(R.string.bt_log_tag)).i("State Disconnecting")
                    }
                    // The link is closed. During a firmware update or NTP reboot, a rescan for the
                    // same address replaces the disconnect notice, and it starts only if no scan
                    // is running.
                    BluetoothGatt.STATE_DISCONNECTED -> {
                        this@BleManager.gatt?.close()
                        if (!firmwareUpdating && !ntpRebooting) {
                            mainHandler.obtainMessage(CommandType.DISCONNECTED.ordinal).sendToTarget()
                        } else {
                            restartScanForReconnect()
                        }
                        Timber.tag(context.getString(R.string.bt_log_tag)).i("State Disconnected")
                    }
                }
            } else {
                // On a failed status the link is closed. A firmware update waits 105 s through
                // reconnectHandler before rescanning, and an NTP reboot rescans at once. Otherwise
                // the failure is only logged, and the timeout started by connectGatt is left
                // running, so it later resends pendingCommand.
                this@BleManager.gatt?.close()
                if (firmwareUpdating || ntpRebooting) {
                    if (firmwareUpdating) {
                        reconnectHandler.obtainMessage(0, "").sendToTarget()
                    } else {
                        restartScanForReconnect()
                    }
                }
                Timber.tag(context.getString(R.string.bt_log_tag))
                    .e("onConnectionStateChangeFailure Status: $status New State: $newState")
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // On success, onChunkWritten below either writes the next chunk (firmware update) or
            // sends WRITE_DATA after 10 ms.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onChunkWritten()
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION
            ) {
                Timber.tag(context.getString(R.string.bt_log_tag))
                    .w("onCharacteristicWrite Authentication or Encryption failure Status: $status")
                // If the device is already bonded, the failure is reported as an error; otherwise
                // bondReceiver waits for pairing to finish and then resumes.
                val bondState = device!!.bondState
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    mainHandler.obtainMessage(
                        CommandType.ERROR.ordinal,
                        context.getString(R.string.bt_authentication_error)
                    ).sendToTarget()
                } else {
                    val intent = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    context.registerReceiver(bondReceiver, intent)
                }
            } else {
                // Any other failed status resends pendingCommand through retryCommand.
                retryCommand()
                Timber.tag(context.getString(R.string.bt_log_tag)).w("onDescriptorWrite failure Status: $status")
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Only changes on the session's own GATT object are forwarded, so events from a
            // replaced connection are dropped.
            if (gatt == session?.getGatt()) {
                session?.onCharacteristicChanged(characteristic)
            }
        }


        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // Only success is forwarded to the session; failures are logged and not retried.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                session?.onDescriptorWrite(descriptor)
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION
            ) {
                Timber.tag(context.getString(R.string.bt_log_tag))
                    .w("onCharacteristicWrite Authentication or Encryption failure Status: $status")
            } else {
                Timber.tag(context.getString(R.string.bt_log_tag)).e("onDescriptorWriteFailure " + status)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // Status is forwarded unchecked, so the session decides what a failed MTU request
            // means.
            session?.onMtuChanged(mtu, status)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failure resends pendingCommand, which was set to DISCOVER_SERVICES when the link
            // came up unless a later command replaced it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                session?.startReceiving()
            } else {
                retryCommand()
            }
        }

    }

    /**
     * Runs on BleThread. Any previous GATT object is closed before a new one opens. autoConnect is
     * false, so this is a direct attempt, and on M and later TRANSPORT_LE forces the LE transport.
     */
    private fun connectGatt() {
        startCommandTimeout()
        if (device != null) {
            gatt?.close()
            gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                device?.connectGatt(
                    context,
                    false,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE
                )
            } else {
                device?.connectGatt(
                    context, false,
                    gattCallback
                )
            }
        } else {
            mainHandler.obtainMessage(CommandType.ERROR.ordinal, context.getString(R.string.bt_no_device_error))
                .sendToTarget()
        }
    }

    /**
     * Does nothing unless scanning holds false; a null value, as when startScan never ran, also
     * skips it. postValue is used because GATT callbacks call this off the main thread.
     */
    private fun restartScanForReconnect() {
        if (scanning.value != null && scanning.value == false) {
            (scanning as MutableLiveData<Boolean>).postValue(true)
            Timber.d("Starting scan to reconnect to device.")
            reconnectCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult?) {
                    super.onScanResult(callbackType, result)
                    if (result != null) {
                        // A match stops this scan and calls connect, which records the device
                        // again and sends CONNECT.
                        if (result.device.address == device?.address) {
                            Timber.d("Found device again reconnecting")
                            stopScan(this)
                            connect(result.device)
                        }
                    }
                }
            }
            scanner?.startScan(reconnectCallback)
        }
    }

    /**
     * Notifications are switched off while the link is still open, then the link is dropped and
     * closed. Clearing device and session means later callbacks find no session.
     */
    private fun disconnectGatt() {
        Timber.tag(context.getString(R.string.bt_log_tag)).d("Disconnecting from bluetooth gatt")
        session?.setNotifications(false)
        gatt?.disconnect()
        gatt?.close()
        device = null
        session = null
    }

    /**
     * The timeout starts first, so an onServicesDiscovered that never arrives still leads to a
     * retry.
     */
    private fun discoverServices() {
        startCommandTimeout()
        gatt?.discoverServices()
    }

    /**
     * The notify methods run on the main thread through mainHandler. Only data, ready and error
     * stop the command timeout, since only those end a pending command.
     */
    private fun notifyDataReceived(data: String) {
        stopTimeout()
        for (listener in listeners) {
            listener.onDataReceived(data)
        }
    }

    private fun notifyReady() {
        stopTimeout()
        for (listener in listeners) {
            listener.onReady()
        }
    }

    private fun notifyDisconnected() {
        for (listener in listeners) {
            listener.onDisconnected()
        }
    }

    private fun notifyError(error: String) {
        stopTimeout()
        for (listener in listeners) {
            listener.onError(error)
        }
    }

    private fun notifyFirmwareUpdateStarted() {
        for (listener in listeners) {
            listener.onFirmwareUpdateStarted()
        }
    }

    private fun notifyFirmwareUpdateFinished() {
        for (listener in listeners) {
            listener.onFirmwareUpdateFinished()
        }
    }

    private fun notifyLog(message: String) {
        for (listener in listeners) {
            listener.onLog(message)
        }
    }

    private fun notifyNtpRebootFinished() {
        for (listener in listeners) {
            listener.onNtpRebootFinished()
        }
    }

    /**
     * Example: starting from 0, three failures resend the command and raise retryCount to 1, 2 and
     * 3. The fourth finds 3 > 2, resets the count and reports bt_error, so a command gets three
     * retries at most.
     */
    private fun retryCommand() {
        stopTimeout()
        if (retryCount > 2) {
            Timber.tag(context.getString(R.string.bt_log_tag)).w("Failed to execute command after retries")
            retryCount = 0
            mainHandler.obtainMessage(
                CommandType.ERROR.ordinal,
                context.getString(R.string.bt_error)
            ).sendToTarget()
        } else {
            if (pendingCommand != null) {
                Timber.tag(context.getString(R.string.bt_log_tag)).d("Retrying previous command")
                // READ_DATA asks the session to notifyReady instead of sending a message, and NONE
                // only resets the count. Types not listed are neither resent nor counted.
                when (pendingCommand!!.command) {
                    CommandType.WRITE_DATA -> {
                        // The resend only triggers writeNextChunk on BleThread; writeText is not
                        // called again.
                        bleHandler.obtainMessage(CommandType.WRITE_DATA.ordinal, "").sendToTarget()
                        retryCount++
                    }
                    CommandType.READ_DATA -> {
                        session?.notifyReady()
                        retryCount++
                    }
                    CommandType.CONNECT -> {
                        bleHandler.obtainMessage(CommandType.CONNECT.ordinal, "").sendToTarget()
                        retryCount++
                    }
                    CommandType.MANUAL_CHECK_IN -> {
                        bleHandler.obtainMessage(CommandType.MANUAL_CHECK_IN.ordinal, "")
                            .sendToTarget()
                        retryCount++
                    }
                    CommandType.DISCOVER_SERVICES -> {
                        bleHandler.obtainMessage(CommandType.DISCOVER_SERVICES.ordinal)
                            .sendToTarget()
                        retryCount++
                    }
                    CommandType.START_FIRMWARE_UPDATE -> {
                        bleHandler.obtainMessage(
                            CommandType.START_FIRMWARE_UPDATE.ordinal,
                            pendingCommand!!.data
                        ).sendToTarget()
                        retryCount++
                    }
                    CommandType.REBOOT_DEVICE -> {
                        bleHandler.obtainMessage(CommandType.REBOOT_DEVICE.ordinal, "").sendToTarget()
                        retryCount++
                    }
                    CommandType.NONE -> {
                        retryCount = 0
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Returns the name up to its first '-': "AB12-0042" gives "AB12", and a name with no '-' is
     * returned whole. A null device or name gives "Bluetooth Device".
     */
    fun getDeviceModel(): String {
        return device?.name?.split("-")?.get(0) ?: "Bluetooth Device"
    }

    /**
     * Each call queues another run; stopTimeout's removeCallbacks clears every queued instance at
     * once.
     */
    private fun startCommandTimeout() {
        Timber.tag(context.getString(R.string.bt_log_tag)).d("Starting timeout for ble command")
        timeoutHandler.postDelayed(timeoutRunnable, commandTimeout)
    }

    private fun stopTimeout() {
        Timber.tag(context.getString(R.string.bt_log_tag)).d("Stop ble command timeout handler")
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice, and removeListener drops one
     * occurrence.
     */
    fun addListener(listener: BleListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: BleListener) {
        listeners.remove(listener)
    }

    /**
     * After close the thread is rebuilt with default priority, not the audio priority used at
     * construction. CONNECT is recorded as pending so a timeout can resend it.
     */
    fun connect(device: BluetoothDevice) {
        if (!threadAlive) {
            bleThread = HandlerThread("BleThread")
            bleThread.start()
            threadAlive = true
            bleHandler = Handler(bleThread.looper, this)
        }
        Timber.tag(context.getString(R.string.bt_log_tag)).d("connect to: $device")
        this.device = device
        pendingCommand = BluetoothCommand(CommandType.CONNECT, "")
        bleHandler.obtainMessage(CommandType.CONNECT.ordinal, "").sendToTarget()
    }

    /**
     * Both the discovery scan and any reconnect scan are stopped before the link is dropped. The
     * thread quits only after messages already due have run.
     */
    fun close() {
        if (scanning.value != null && scanning.value!!) {
            stopScan(scanCallback)
        }
        reconnectCallback?.let { scanner?.stopScan(it) }
        // An update that ended in an error must not turn the next connection's ready into its end.
        firmwareUpdating = false
        disconnectGatt()
        foundAddresses.clear()
        bleThread.quitSafely()
        threadAlive = false
    }

    fun isBluetoothEnabled(): Boolean {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled)
    }

    /**
     * Called by the session once the device is ready. A pending firmware update or NTP reboot
     * turns this into that operation's finish event, and the flag is cleared so the next ready is
     * plain.
     */
    override fun onDeviceReady() {
        stopTimeout()
        when {
            firmwareUpdating -> {
                firmwareUpdating = false
                mainHandler.sendEmptyMessage(CommandType.FIRMWARE_UPDATE_FINISHED.ordinal)
            }
            ntpRebooting -> {
                ntpRebooting = false
                mainHandler.sendEmptyMessage(CommandType.NTP_REBOOT_FINISHED.ordinal)
            }
            else -> {
                mainHandler.sendEmptyMessage(CommandType.DEVICE_READY.ordinal)
            }
        }
    }

    override fun getLogTag(): String {
        return context.getString(R.string.bt_log_tag)
    }

    override fun onFirmwareUpdateStarted() {
        mainHandler.sendEmptyMessage(CommandType.DEVICE_FIRMWARE_UPDATE_STARTED.ordinal)
    }

    /**
     * Asks for an MTU of 185 bytes, with the result arriving in onMtuChanged. Below Lollipop the
     * session gets status -1 at once instead.
     */
    override fun requestMtu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt?.requestMtu(185)
        } else {
            session?.onMtuChanged(0, -1)
        }
    }

    /**
     * An error ends the current write just like a reply, so the next queued text is sent.
     */
    override fun onError(error: String) {
        writeInProgress = false
        mainHandler.obtainMessage(CommandType.ERROR.ordinal, error).sendToTarget()
        if (!writeQueue.isEmpty()) {
            val command = writeQueue.pop()
            writeData(command)
        }
    }

    /**
     * A reply ends the write, so the timeout stops and the oldest queued text goes out next.
     */
    override fun onDataReceived(data: String) {
        writeInProgress = false
        stopTimeout()
        mainHandler.obtainMessage(CommandType.RECEIVED_DATA.ordinal, data).sendToTarget()
        if (!writeQueue.isEmpty()) {
            val command = writeQueue.pop()
            writeData(command)
        }
    }

    /**
     * During a firmware update the next chunk is written at once on the calling thread. Otherwise
     * WRITE_DATA is posted to BleThread 10 ms later through writeHandler, and only if the session
     * is still connected.
     */
    override fun onChunkWritten() {
        when {
            firmwareUpdating -> {
                if (session!!.isConnected()) {
                    writeNextChunk()
                }
            }
            else -> {
                writeHandler.postDelayed({
                    if (session!!.isConnected()) {
                        bleHandler.obtainMessage(CommandType.WRITE_DATA.ordinal, "")
                            .sendToTarget()
                    }
                }, 10)
            }
        }
    }

    /**
     * Called by the session; unlike close, it leaves scans, the thread and the flags untouched.
     */
    override fun closeConnection() {
        disconnectGatt()
    }

    override fun onLog(message: String) {
        mainHandler.obtainMessage(CommandType.LOG_MESSAGE.ordinal, message).sendToTarget()
    }

    private fun writeNextChunk() {
        session?.writeNextChunk()
    }

    /**
     * Only one text is in flight. Later calls queue until onDataReceived or onError pops them. The
     * text goes to the session, then WRITE_DATA sends the first chunk on BleThread, and
     * pendingCommand lets a timeout resend that chunk.
     */
    fun writeData(data: String) {
        if (!writeInProgress) {
            writeInProgress = true
            startCommandTimeout()
            retryCount = 0
            Timber.v("Writing data to device: $data")
            session?.writeText(data)
            pendingCommand = BluetoothCommand(CommandType.WRITE_DATA, data)
            bleHandler.obtainMessage(CommandType.WRITE_DATA.ordinal, data).sendToTarget()
        } else {
            writeQueue.add(data)
        }
    }

    /**
     * Acts only while scanning is true; a null callback stops the discovery scan. Clearing
     * scanHandler also cancels the stop scheduled by startScan.
     */
    fun stopScan(callback: ScanCallback?) {
        if (this.scanning.value != null && this.scanning.value!!) {
            Timber.tag(context.getString(R.string.bt_log_tag)).i("Stopping bleScanner scan")
            if (callback == null) {
                scanner?.stopScan(scanCallback)
            } else {
                scanner?.stopScan(callback)
            }
            (this.scanning as MutableLiveData<Boolean>).value = false
            scanHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * The flag is set before the message goes out, so onChunkWritten writes chunks back to back
     * and onDeviceReady reports the update as finished.
     */
    fun startFirmwareUpdate(firmwarePackage: ByteArray) {
        firmwareUpdating = true
        pendingCommand = BluetoothCommand(CommandType.START_FIRMWARE_UPDATE, firmwarePackage)
        bleHandler.obtainMessage(CommandType.START_FIRMWARE_UPDATE.ordinal, firmwarePackage)
            .sendToTarget()
    }

    /**
     * Runs on BleThread and passes the whole package to the session, which writes it in chunks.
     */
    private fun writeFirmwareBytes(firmwarePackage: ByteArray) {

        session?.writeData(firmwarePackage)
    }

    /**
     * Registered when a write fails for authentication on an unbonded device. It unregisters
     * itself on BOND_BONDED or BOND_NONE and keeps waiting through other states.
     */
    private val bondReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Timber.tag(context.getString(R.string.bt_log_tag)).d("Bt device bond changed.")
            if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                if (state == BluetoothDevice.BOND_BONDED) {
                    Timber.tag(context.getString(R.string.bt_log_tag)).d("Bt device bonded successfully.")
                    context.unregisterReceiver(this)
                    // On Lollipop and earlier, services are discovered again. Later versions
                    // resend pendingCommand with a fresh retry count.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        pendingCommand = BluetoothCommand(CommandType.DISCOVER_SERVICES, "")
                        bleHandler.obtainMessage(CommandType.DISCOVER_SERVICES.ordinal).sendToTarget()
                    } else {
                        retryCount = 0
                        retryCommand()
                    }
                } else if (state == BluetoothDevice.BOND_NONE) {
                    context.unregisterReceiver(this)
                    mainHandler.obtainMessage(CommandType.ERROR.ordinal, context.getString(R.string.bond_failed))
                        .sendToTarget()
                }
            }
        }

    }

    /**
     * Every callback is delivered on the main thread, because each is sent through mainHandler.
     */
    interface BleListener {

        fun onReady()

        fun onDataReceived(data: String)

        fun onError(error: String)

        fun onFirmwareUpdateStarted()

        fun onFirmwareUpdateFinished()

        fun onNtpRebootFinished()

        fun onLog(message: String)

        fun onDisconnected()
    }
}
