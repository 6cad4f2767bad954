/*
 * Drives configuration of a Bluetooth-connected device. It builds JSON requests, writes them
 * through BleManager, and turns the device's JSON replies, delivered to this listener, into
 * CommandResult values on a LiveData. Each command method replaces the shared commandResult and
 * sets flags (configPending, backupAfterWrite, firmwareUpdating). onDataReceived reads those flags
 * to decide whether a reply finishes the command or triggers a follow-up write. Firmware and
 * time-zone option lists are fetched over HTTP with Retrofit and cached in LiveData until reset
 * clears them. A firmware update follows a settings write that sets firmwareChanged, then
 * downloads the chosen file and hands its bytes to BleManager.
 */
package com.talvivan.ovfactoryconfig.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.ble.BleManager
import app.ble.BleManager.BleListener
import com.talvivan.ovconfigbluetooth.model.xr.DeviceConfig
import com.talvivan.ovconfigbluetooth.model.xr.XRDeviceEngineeringRequest
import com.talvivan.ovconfigbluetooth.model.xr.XRDeviceGetRequest
import com.talvivan.ovconfigbluetooth.model.xr.XRDeviceRequest
import com.talvivan.ovconfigbluetooth.model.xr.XRInfoBoardEngineeringRequest
import com.talvivan.ovfactoryconfig.R
import com.talvivan.ovfactoryconfig.http.ErrorMessageParser
import com.talvivan.ovfactoryconfig.http.FirmwareAPI
import com.talvivan.ovfactoryconfig.http.OneVueAPI
import com.talvivan.ovfactoryconfig.model.AvailableFirmware
import com.talvivan.ovfactoryconfig.model.CommandResult
import com.talvivan.ovfactoryconfig.model.TimeZone
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class FactoryConfigViewModel: AndroidViewModel, BleListener {

    /**
     * Last configuration reported by the device; set only from a successful "getResponse" reply
     * outside a firmware update, and cleared by reset.
     */
    var deviceConfig: DeviceConfig? = null
        private set
    /**
     * Result holder for the command in flight; every command method replaces it, so a reply is
     * posted only to the LiveData returned by the latest command. Null before the first command
     * and after reset.
     */
    private var commandResult: MutableLiveData<CommandResult>? = null
    private val xrMessageAdapter: JsonAdapter<XRDeviceRequest>
    private val getRequestAdapter: JsonAdapter<XRDeviceGetRequest>
    private val engineeringRequestAdapter: JsonAdapter<XRDeviceEngineeringRequest>
    private val infoBoardRequestAdapter: JsonAdapter<XRInfoBoardEngineeringRequest>
    private val firmwareService: FirmwareAPI
    private val oneVueService: OneVueAPI
    private val firmwareList: MutableLiveData<List<AvailableFirmware>>
    private val timeZones: MutableLiveData<List<TimeZone>>
    private val loadingStateData: MutableLiveData<Boolean>
    private val bluetoothService: BleManager
    private var infoBoardRequested = false
    private var firmwareUpdating = false
    /**
     * True from a settings write until its reply, or the reply to the follow-up backup, is handled
     * or an error arrives.
     */
    private var configPending = false
    /**
     * When set, a successful reply to a settings write triggers a "backup" request before any
     * result is posted.
     */
    private var backupAfterWrite = false
    /**
     * Set by writeTransmitSettings when the chosen firmware version differs from the device's
     * current one, and read by callers through isFirmwareChanged.
     */
    private var firmwareChanged = false
    /**
     * Firmware to download in updateFirmware and whose version the post-update reply must match.
     */
    private var selectedFirmware: AvailableFirmware? = null

    constructor(
        application: Application,
        moshi: Moshi,
        firmwareAPI: FirmwareAPI,
        oneVueAPI: OneVueAPI,
        bluetoothService: BleManager
    ) : super(application) {
        firmwareService = firmwareAPI
        oneVueService = oneVueAPI
        xrMessageAdapter = moshi.adapter(XRDeviceRequest::class.java)
        getRequestAdapter = moshi.adapter(XRDeviceGetRequest::class.java)
        engineeringRequestAdapter =
            moshi.adapter(XRDeviceEngineeringRequest::class.java)
        infoBoardRequestAdapter =
            moshi.adapter(XRInfoBoardEngineeringRequest::class.java)
        firmwareList = MutableLiveData<List<AvailableFirmware>>()
        timeZones = MutableLiveData<List<TimeZone>>()
        loadingStateData = MutableLiveData<Boolean>()
        this.bluetoothService = bluetoothService
        // Registers for BLE callbacks; onCleared removes the registration.
        bluetoothService.addListener(this)
        loadingStateData.value = false
    }

    val isFirmwareUpdating: Boolean get() {
        return firmwareUpdating
    }

    fun isFirmwareChanged(): Boolean {
        return firmwareChanged
    }

    val isInfoBoardRequested: Boolean get() {
        return infoBoardRequested
    }

    /**
     * Starts both option-list fetches; each one only sends a request when its cached list is null
     * or empty.
     */
    fun loadDeviceOptions() {
        loadFirmwareList()
        loadTimeZones()
    }

    /**
     * Chooses the request by the connected model. Models whose name starts with "IB" always get
     * the info board request and eng is ignored; otherwise eng picks the engineering request over
     * the plain get request. The reply arrives later in onDataReceived.
     */
    fun requestDeviceInfo(eng: Boolean): LiveData<CommandResult> {
        if (bluetoothService.getDeviceModel().startsWith("IB")) {
            infoBoardRequested = true
            val request = XRInfoBoardEngineeringRequest()
            val json =
                infoBoardRequestAdapter.toJson(request)
            Timber.d("Requesting config from device: " + json)
            bluetoothService.writeData(json)
        } else {
            infoBoardRequested = false
            if (eng) {
                val request = XRDeviceEngineeringRequest()
                val json =
                    engineeringRequestAdapter.toJson(request)
                Timber.d("Requesting config from device: " + json)
                bluetoothService.writeData(json)
            } else {
                val request = XRDeviceGetRequest()
                val json =
                    getRequestAdapter.toJson(request)
                Timber.d("Requesting info from device: " + json)
                bluetoothService.writeData(json)
            }
        }
        // A new holder is created per request, so observers of an earlier command's LiveData
        // receive nothing further.
        commandResult = MutableLiveData<CommandResult>()
        return commandResult as LiveData<CommandResult>
    }

    /**
     * Closes the BLE connection and clears the cached config, flags, selected firmware and option
     * lists, so the next loadDeviceOptions fetches both lists again.
     */
    fun reset() {
        deviceConfig = null
        commandResult = null
        bluetoothService.close()
        firmwareUpdating = false
        configPending = false
        backupAfterWrite = false
        firmwareChanged = false
        selectedFirmware = null
        firmwareList.setValue(null)
        timeZones.setValue(null)
        loadingStateData.setValue(false)
    }

    /**
     * Writes a partial configuration holding only radio power, gains, delays, audio levels and MAC
     * address. If backup is true, a backup request follows a successful write before the result is
     * posted.
     */
    fun writeMacConfig(
        macAddress: String, power: Int? = null, rcvGain: Float? = null, txDelay: Int? = null, pttDelay: Int? = null,
        squelchDelay: Int? = null, audioLevel: Long?, rcvVolume: Long?, txVolume: Long?, backup: Boolean
    ): LiveData<CommandResult> {
        configPending = true
        backupAfterWrite = backup
        val devicePower: Int?
        val maxPower = deviceConfig?.maxPower ?: 300
        // The power percentage is scaled by the device's reported maxPower, or by 300 when no
        // config has been read: 50 percent of 300 gives 150, and any fraction is truncated.
        if (power == null) {
            devicePower = null
        } else {
            // power is given as a percentage of the device's maximum power
            devicePower =
                (power.toFloat() / 100.0 * maxPower).toInt()
        }
        // DeviceConfig is built positionally, so each argument must stay at the index of its
        // parameter; every field not written here is null. The MAC is sent without colons, so
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        val config = DeviceConfig(
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, devicePower,
            null, null, null, null, rcvGain, txDelay, pttDelay, squelchDelay,
            audioLevel, rcvVolume, txVolume,
            null, null, null, macAddress.replace(":", "")
        )
        // A MAC write never schedules a firmware update.
        firmwareChanged = false
        sendConfig(config)
        commandResult = MutableLiveData<CommandResult>()
        return commandResult as LiveData<CommandResult>
    }

    /**
     * Builds a settings request from form strings. The numeric fields are parsed with toInt or
     * toLong, which throw NumberFormatException on text that is not a number.
     */
    fun writeTransmitSettings(
        callSign: String, transmitMode: String, rfChannel: String,
        repeaterChannel: String, transmitContinuously: String, normalTransmitStart: String,
        normalTransmitEnd: String, betweenMinutesStart: String, betweenMinutesEnd: String,
        firmware: AvailableFirmware?, timeZone: TimeZone?, backup: Boolean
    ): LiveData<CommandResult> {
        configPending = true
        backupAfterWrite = backup
        val mode = transmitModeCode(transmitMode)
        val echoNumber: Int?
        val echo: Long = if (repeaterChannel.equals(getApplication<Application>().getString(R.string.off), true)) {
            echoNumber = null
            0
        } else {
            echoNumber = repeaterChannel.toInt()
            1
        }
        // Positional like writeMacConfig: transmit mode, call sign, echo flag and the five
        // schedule values lead, with the RF and repeater channels further in.
        val config = DeviceConfig(
            mode, callSign, echo, transmitContinuously.toLong(),
            normalTransmitStart.toLong(), normalTransmitEnd.toLong(), betweenMinutesStart.toLong(),
            betweenMinutesEnd.toLong(),
            null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null,
            rfChannel.toInt(), echoNumber,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null
        )
        // Time-zone fields are only added when a zone is chosen. gmtOffsetSeconds, and for zones
        // using DST also dstStartChangeAmountSeconds, must be non-null or the !! throws.
        if (timeZone != null) {
            // The seconds value is divided by 60, so an offset of -18000 seconds is sent as -300.
            config.gmtOffsetHours = timeZone.gmtOffsetSeconds!! / 60
            config.timezoneIndex = timeZone.timezoneIndex
            if (timeZone.usesDst == true) {
                config.usesDst = 1
                config.dstStartChangeHours = timeZone.dstStartChangeAmountSeconds!! / 60
                config.dstStartMonth = timeZone.dstStartMonth
                config.dstStartWeek = timeZone.dstStartWeek
                config.dstStartDayIndex = timeZone.getDstStartDayIndex()
                config.dstStartHour = timeZone.dstStartHour
                config.dstEndMonth = timeZone.dstEndMonth
                config.dstEndWeek = timeZone.dstEndWeek
                config.dstEndDayIndex = timeZone.getDstEndDayIndex()
                config.dstEndHour = timeZone.dstEndHour
            } else {
                config.usesDst = 0
            }
        }
        // A null firmware, or one with an empty version such as the blank first entry of the list,
        // leaves firmwareChanged and selectedFirmware untouched.
        if (firmware != null && firmware.version.length > 0) {
            val firmwares = firmwareList.value
            // The "latest" entry resolves to index 2 of the loaded list. Because the list holds
            // the blank entry, then the label entry, then transmitter versions sorted newest
            // first, index 2 is the newest transmitter firmware; the size check requires at least
            // one real version.
            if (firmware.version.equals(getApplication<Application>().getString(R.string.latest))
                && firmwares != null && firmwares.size > 2
            ) {
                firmwareChanged = firmwares.get(2).version != deviceConfig?.firmwareVersion
                if (firmwareChanged) {
                    selectedFirmware = firmwares.get(2)
                }
            } else {
                firmwareChanged = firmware.version != deviceConfig?.firmwareVersion
                if (firmwareChanged) {
                    selectedFirmware = firmware
                }
            }
        }
        sendConfig(config)
        commandResult = MutableLiveData()
        return commandResult as MutableLiveData<CommandResult>
    }

    /**
     * Downloads selectedFirmware's file and passes its bytes to BleManager. The result is posted
     * later by onDataReceived once the device reports its version, or here if the download fails.
     */
    fun updateFirmware(): LiveData<CommandResult> {
        firmwareUpdating = true
        commandResult = MutableLiveData()
        // With no selected firmware or no file URL, no request is enqueued and this method posts
        // nothing.
        val call = selectedFirmware?.fileUrl?.let { firmwareService.getDeviceFirmwareFile(it) }
        call?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    // onFirmwareUpdateStarted and onFirmwareUpdateFinished below handle the
                    // listener callbacks for this update.
                    bluetoothService.startFirmwareUpdate(response.body()!!.bytes())
                } else {
                    commandResult?.setValue(
                        CommandResult(
                            false,
                            getApplication<Application>().getString(R.string.retrieve_firmware_error)
                        )
                    )
                }
            }

            // Network failures and unsuccessful HTTP codes post the same retrieve_firmware_error
            // message.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                commandResult?.setValue(
                    CommandResult(
                        false, getApplication<Application>().getString(
                            R.string.retrieve_firmware_error
                        )
                    )
                )
            }
        })
        return commandResult as LiveData<CommandResult>
    }

    /**
     * Unregisters the listener added in the constructor, so BleManager no longer calls into a
     * cleared view model.
     */
    override fun onCleared() {
        bluetoothService.removeListener(this)
        super.onCleared()
    }

    override fun onReady() {}
    override fun onDisconnected() {}
    /**
     * Interprets every device reply. Success means the status equals the app's "ok" string; a null
     * parse result counts as a failure with a null message.
     */
    override fun onDataReceived(data: String) {
        var success: Boolean
        var message: String?
        val response = xrMessageAdapter.fromJson(data)
        success =
            response?.status == getApplication<Application>().getString(R.string.ok)
        if (success) {
            // During a firmware update, the reply is the one requested in
            // onFirmwareUpdateFinished, and the update only counts as successful if the reported
            // firmwareVersion equals the selected firmware's version.
            if (firmwareUpdating) {
                if (response?.device?.firmwareVersion != selectedFirmware?.version) {
                    message = getApplication<Application>().getString(R.string.failed_to_update_firmware)
                    success = false
                } else {
                    message = ""
                }
            } else {
                // Only "getResponse" replies replace deviceConfig; replies to set or backup
                // requests leave it as it was.
                if (response?.messageType.equals("getResponse")) {
                    deviceConfig = response?.device
                }
                message = ""
            }
            // After a successful write with backup requested, the backup request is sent and the
            // method returns without posting a result or clearing configPending. The backup's
            // reply then comes through here with backupAfterWrite false and finishes the command.
            if (configPending) {
                if (backupAfterWrite) {
                    sendBackup()
                    backupAfterWrite = false
                    return
                }
            }
        } else {
            message = response?.status
        }
        // Failed replies are posted too, with the device's status text as the message.
        commandResult?.setValue(
            CommandResult(
                success,
                message
            )
        )
        // Clearing every flag ends the command, so the next reply is treated as an ordinary
        // response.
        firmwareUpdating = false
        configPending = false
        backupAfterWrite = false
    }

    override fun onError(message: String) {
        Timber.e("Device error: $message")
        // Posting the error ends the pending command, as in onDataReceived.
        commandResult?.setValue(CommandResult(false, message))
        firmwareUpdating = false
        configPending = false
        backupAfterWrite = false
    }

    /**
     * After flashing, asks the device for its MAC address and package firmware version.
     * firmwareUpdating is still true at this point, so onDataReceived checks the version in that
     * reply.
     */
    override fun onFirmwareUpdateFinished() {
        val request =
            XRDeviceGetRequest(properties = listOf("macAddress", "packageFirmwareVersion"))
        val json = getRequestAdapter.toJson(request)
        Timber.d("Requesting info from device: $json")
        bluetoothService.writeData(json)
    }

    /**
     * Loading state turns true here, and within this class only reset sets it back to false.
     */
    override fun onFirmwareUpdateStarted() {
        loadingStateData.setValue(true)
    }

    override fun onNtpRebootFinished() {
    }

    override fun onLog(message: String) {

    }

    /**
     * Returns the current command's holder. While commandResult is null, before any command or
     * after reset, the cast throws, so callers must read it only after starting a command.
     */
    val commandLiveData: LiveData<CommandResult> get() {
        return commandResult as LiveData<CommandResult>
    }

    /**
     * Same value as isInfoBoardRequested.
     */
    fun hasInfoBoardRequest() : Boolean {
        return infoBoardRequested
    }

    /**
     * Fetches the firmware list when the cached value is null or empty. An empty list is published
     * at once and stays if the request fails, so a later call retries.
     */
    fun loadFirmwareList(): LiveData<List<AvailableFirmware>> {
        if (firmwareList.value.isNullOrEmpty()) {
            firmwareList.setValue(ArrayList())
            firmwareService.getAvailableFirmware().enqueue(object : Callback<List<AvailableFirmware>> {
                override fun onResponse(
                    call: Call<List<AvailableFirmware>>,
                    response: Response<List<AvailableFirmware>>
                ) {
                    if (response.isSuccessful) {
                        val firmResults = response.body()
                        val availableFirmware = ArrayList<AvailableFirmware>()
                        // The blank first entry, plus the "latest" label entry at index 1 when a
                        // body arrives, keep real versions starting at index 2, which
                        // writeTransmitSettings relies on.
                        availableFirmware.add(AvailableFirmware("", "", null))
                        if (firmResults != null) {
                            // get the latest version and label it
                            Collections.sort(
                                firmResults,
                                FirmwareComparator()
                            )
                            availableFirmware.add(
                                AvailableFirmware(
                                    getApplication<Application>().getString(
                                        R.string.latest
                                    ),
                                    "",
                                    null
                                )
                            )
                            // Keeps only firmware with an architecture whose code contains the
                            // transmitter code string. The break adds each firmware once even when
                            // several architectures match, and architectures must be non-null.
                            for (firmware in firmResults) {
                                for (architecture in firmware.architectures!!) {
                                    if (architecture.code?.contains(getApplication<Application>().getString(R.string.transmitter_code)) == true) {
                                        availableFirmware.add(firmware)
                                        break
                                    }
                                }
                            }
                        }
                        firmwareList.setValue(availableFirmware)
                    } else {
                        Timber.e(
                            "Error getting firmware list " + ErrorMessageParser.parseErrorMessage(
                                response
                            )
                        )
                    }
                }

                override fun onFailure(
                    call: Call<List<AvailableFirmware>>,
                    t: Throwable
                ) {
                    Timber.e("Failed to get firmware list: " + t.message)
                }
            })
        }
        return firmwareList
    }

    /**
     * Same caching pattern as loadFirmwareList: a null or empty cached list triggers the request,
     * and an empty list is published until it succeeds.
     */
    fun loadTimeZones(): LiveData<List<TimeZone>> {
        if (timeZones.value.isNullOrEmpty()) {
            timeZones.setValue(ArrayList())
            oneVueService.getTimezones().enqueue(object : Callback<List<TimeZone>> {
                override fun onResponse(
                    call: Call<List<TimeZone>>,
                    response: Response<List<TimeZone>>
                ) {
                    // Success is judged by the API's own success code rather than isSuccessful,
                    // and the body is cast to ArrayList.
                    if (response.code() == OneVueAPI.ResponseCodes.successCode) {
                        timeZones.setValue(response.body() as ArrayList<TimeZone>)
                    } else {
                        Timber.e("Error getting timezones")
                    }
                }

                override fun onFailure(
                    call: Call<List<TimeZone>>,
                    t: Throwable
                ) {
                    Timber.e("Exception getting timezones " + t.message)
                }
            })
        }
        return timeZones
    }

    val loadingState: LiveData<Boolean> get() {
        return loadingStateData
    }

    val isConfigPending: Boolean get() {
        return configPending
    }

    /**
     * Wraps the config in a "set" request and writes its JSON to the device; the reply is handled
     * in onDataReceived.
     */
    private fun sendConfig(config: DeviceConfig?) {
        val request = XRDeviceRequest("set", device = config)
        val json = xrMessageAdapter.toJson(request)
        Timber.d("Writing device json: $json")
        bluetoothService.writeData(json)
    }

    /**
     * A "backup" request with no config, sent only from onDataReceived after a successful write.
     */
    private fun sendBackup() {
        val request = XRDeviceRequest("backup")
        val json = xrMessageAdapter.toJson(request)
        Timber.d("Writing device json: $json")
        bluetoothService.writeData(json)
    }

    /**
     * Maps the displayed transmit mode to its code: the one_w_attached string gives 1,
     * one_w_remote gives 2 and high_power gives 3.
     */
    private fun transmitModeCode(mode: String): Int {
        if (mode == getApplication<Application>().getString(R.string.one_w_attached)) {
            return 1
        } else if (mode == getApplication<Application>().getString(R.string.one_w_remote)) {
            return 2
        } else if (mode == getApplication<Application>().getString(R.string.high_power)) {
            return 3
        }
        // Any other text, including an empty mode, falls back to 2, the same code as one_w_remote.
        return 2
    }


    private class FirmwareComparator : Comparator<AvailableFirmware> {
        override fun compare(firmware: AvailableFirmware, otherFirmware: AvailableFirmware): Int {
            // Arguments are swapped, so versions sort in descending order, each dot-separated
            // part compared by number: 2.10 comes before 2.9.
            val parts = firmware.version.split(".").map { it.toIntOrNull() ?: 0 }
            val otherParts = otherFirmware.version.split(".").map { it.toIntOrNull() ?: 0 }
            // Missing parts count as 0, so "2.1" and "2.1.0" compare equal; a non-numeric part
            // such as "3b" also counts as 0.
            for (i in 0 until maxOf(parts.size, otherParts.size)) {
                val order = otherParts.getOrElse(i) { 0 }.compareTo(parts.getOrElse(i) { 0 })
                if (order != 0) return order
            }
            return 0
        }
    }
}
