/*
 * Converts between the app's XRDeviceRequest, which nests device settings in a DeviceConfig, and
 * the flat XRDeviceRequestJson used as the JSON shape. On the way out, requestToJson copies the
 * top-level fields and then spreads the device's settings onto properties at the same level as
 * those fields, renaming the transmitter and info board ones. On the way in, requestFromJson
 * rebuilds a DeviceConfig only for getResponse and dumpResponse messages, and only a non-null JSON
 * value replaces a DeviceConfig() default. It then returns the request through a positional
 * constructor. The two methods share no state; they rely only on the property names of the three
 * types staying paired.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class XRDeviceRequestAdapter {

    /**
     * Top-level fields are always copied, but device settings only when a device is present. With
     * a null device, every setting on requestJson keeps the value XRDeviceRequestJson() starts with.
     */
    @ToJson
    internal fun requestToJson(request: XRDeviceRequest): XRDeviceRequestJson {
        // A new object is made on every call, so nothing from an earlier request carries over. Any
        // property not assigned below keeps its constructor value, including tiltThreshold when
        // the model is TX400.
        val requestJson = XRDeviceRequestJson()
        // messageType is copied as is, and requestFromJson later uses it to decide whether device
        // settings are read back. Only a request whose messageType is getResponse or dumpResponse
        // gets its DeviceConfig rebuilt on decode.
        requestJson.messageType = request.messageType
        requestJson.protocolVersion = request.protocolVersion
        requestJson.status = request.status
        requestJson.query = request.query
        requestJson.statusLog = request.statusLog
        requestJson.data = request.data

        if (request.device != null) {
            // Each DeviceConfig setting goes onto the same-named property of requestJson, so the nesting is
            // not kept on the wire.
            requestJson.wakeMode = request.device?.wakeMode
            // A setting that is null on the device is assigned as null too, overwriting whatever
            // XRDeviceRequestJson() set for that property. Whether that null then shows up in the
            // JSON depends on the adapter that writes XRDeviceRequestJson.
            requestJson.wakeInterval = request.device?.wakeInterval
            requestJson.radioPower = request.device?.radioPower
            requestJson.radioBand = request.device?.radioBand
            requestJson.apn = request.device?.apn
            requestJson.powerMode = request.device?.powerMode
            requestJson.transmitPower = request.device?.transmitPower
            requestJson.units = request.device?.units
            requestJson.tripMode = request.device?.tripMode
            requestJson.uploadInterval = request.device?.uploadInterval
            requestJson.logLevel = request.device?.logLevel
            requestJson.dataPushEnabled = request.device?.dataPushEnabled
            requestJson.sampleInterval = request.device?.sampleInterval
            requestJson.serverPort = request.device?.serverPort
            requestJson.shockThreshold = request.device?.shockThreshold
            requestJson.sensorType = request.device?.sensorType
            requestJson.serverHost = request.device?.serverHost
            requestJson.motionSensitivity = request.device?.motionSensitivity
            requestJson.motionAlarm = request.device?.motionAlarm
            requestJson.timeZone = request.device?.timeZone
            requestJson.ledEnabled = request.device?.ledEnabled
            requestJson.alarmEnabled = request.device?.alarmEnabled
            requestJson.firmwareUpdateEnabled = request.device?.firmwareUpdateEnabled
            requestJson.highTempAlarm = request.device?.highTempAlarm
            requestJson.humidityAlarm = request.device?.humidityAlarm
            requestJson.humidityLowThreshold = request.device?.humidityLowThreshold
            requestJson.highTempThreshold = request.device?.highTempThreshold
            requestJson.humidityHighThreshold = request.device?.humidityHighThreshold
            requestJson.gpsInterval = request.device?.gpsInterval
            requestJson.heartbeatInterval = request.device?.heartbeatInterval
            requestJson.gpsEnabled = request.device?.gpsEnabled
            requestJson.gpsTimeout = request.device?.gpsTimeout
            requestJson.motionThreshold = request.device?.motionThreshold
            requestJson.networkMode = request.device?.networkMode
            requestJson.networkTimeout = request.device?.networkTimeout
            requestJson.deviceName = request.device?.deviceName
            requestJson.probeOffset = request.device?.probeOffset
            requestJson.rssiThreshold = request.device?.rssiThreshold
            requestJson.reportInterval = request.device?.reportInterval
            requestJson.offlineBufferEnabled = request.device?.offlineBufferEnabled
            requestJson.lowBatteryThreshold = request.device?.lowBatteryThreshold
            requestJson.alarmThreshold = request.device?.alarmThreshold
            requestJson.batteryThreshold = request.device?.batteryThreshold
            requestJson.powerSaveEnabled = request.device?.powerSaveEnabled
            requestJson.pressureAlarm = request.device?.pressureAlarm
            requestJson.pressureHighThreshold = request.device?.pressureHighThreshold
            requestJson.pressureLowThreshold = request.device?.pressureLowThreshold
            requestJson.probeEnabled = request.device?.probeEnabled
            requestJson.debugEnabled = request.device?.debugEnabled
            requestJson.daylightSavingEnabled = request.device?.daylightSavingEnabled
            requestJson.dstOffset = request.device?.dstOffset
            requestJson.uploadRetries = request.device?.uploadRetries
            requestJson.vibrationThreshold = request.device?.vibrationThreshold
            requestJson.wifiSsid = request.device?.wifiSsid
            requestJson.wifiEnabled = request.device?.wifiEnabled
            requestJson.wifiScanInterval = request.device?.wifiScanInterval
            requestJson.wifiScanEnabled = request.device?.wifiScanEnabled
            requestJson.retryCount = request.device?.retryCount
            requestJson.retryInterval = request.device?.retryInterval
            requestJson.roamingEnabled = request.device?.roamingEnabled

            // The transmitter's and info board's own values, under the device's keys.
            requestJson.transmitterType = request.device?.txMode
            requestJson.callSign = request.device?.callSign
            requestJson.repeaterMode = request.device?.rfChannelType
            requestJson.powerUpTransmitHours = request.device?.transmitContinuously
            requestJson.transmitScheduleStartHour = request.device?.normalTransmitStart
            requestJson.transmitScheduleStopHour = request.device?.normalTransmitEnd
            requestJson.transmitScheduleStartMinute = request.device?.betweenMinuteStart
            requestJson.transmitScheduleStopMinute = request.device?.betweenMinutesEnd
            requestJson.transmitterRfChannel = request.device?.rfMode
            requestJson.repeaterRfChannel = request.device?.receiveChannel
            requestJson.packageFirmwareVersion = request.device?.firmwareVersion
            // The model written here under modelType is the same value tested against TX400 at the
            // end of this block.
            requestJson.modelType = request.device?.model
            requestJson.dstTimeZoneId = request.device?.timezoneIndex
            requestJson.gmtOffsetHours = request.device?.gmtOffsetHours
            requestJson.usesDst = request.device?.usesDst
            requestJson.dstStartChangeHours = request.device?.dstStartChangeHours
            requestJson.dstStartMonth = request.device?.dstStartMonth
            requestJson.dstStartWeek = request.device?.dstStartWeek
            requestJson.dstStartDayIndex = request.device?.dstStartDayIndex
            requestJson.dstStartHour = request.device?.dstStartHour
            requestJson.dstEndMonth = request.device?.dstEndMonth
            requestJson.dstEndWeek = request.device?.dstEndWeek
            requestJson.dstEndDayIndex = request.device?.dstEndDayIndex
            requestJson.dstEndHour = request.device?.dstEndHour
            requestJson.radioTemperatureC = request.device?.radioTemperature
            requestJson.hostTemperatureC = request.device?.hostTemperature
            requestJson.dailyCheckinTime = request.device?.dailyCheckinTime
            requestJson.transmitterDutyCycle = request.device?.outputTrim
            requestJson.transmitterPwmPeriod = request.device?.maxPower
            requestJson.transmitterPllVcoi = request.device?.pllVcoi
            requestJson.vswrThreshold = request.device?.vswrThreshold
            requestJson.vswrCalibrationCycles = request.device?.vswrCalibCycle
            requestJson.vswrMinimum = request.device?.vswrMinimum
            requestJson.vswrMaximum = request.device?.vswrMaximum
            requestJson.scratchpad1 = request.device?.scratchPadOne
            requestJson.scratchpad2 = request.device?.scratchPadTwo
            requestJson.scratchpad3 = request.device?.scratchPadThree
            requestJson.macAddress = request.device?.macAddress

            // Not sent for TX400 devices
            if (!request.device!!.model.equals("TX400", ignoreCase = true)) {
                requestJson.tiltThreshold = request.device?.tiltThreshold
            }
        }

        // The same object is returned whether or not a device was present. Moshi then serialises
        // it with whatever adapter it holds for XRDeviceRequestJson.
        return requestJson
    }

    /**
     * Runs when Moshi decodes an XRDeviceRequest. Moshi first parses the JSON into an
     * XRDeviceRequestJson with that type's own adapter, and this method folds its flat properties
     * back into the nested form. The top-level fields pass straight through. Device settings are
     * gathered only for the two response types checked below, so any other message yields a
     * request whose device is null.
     */
    @FromJson
    internal fun requestFromJson(requestJson: XRDeviceRequestJson): XRDeviceRequest {
        // Stays null for any other messageType, including a missing one, and is passed unchanged
        // to the constructor at the end.
        var deviceConfig: DeviceConfig? = null

        // Device settings are only read from get and dump responses
        if (requestJson.messageType == "getResponse" || requestJson.messageType == "dumpResponse") {
            // The test uses case-sensitive ==. So "GetResponse" or "setResponse" still produce a
            // null device even when the JSON carries setting keys. Every setting starts from the
            // value DeviceConfig() gives it.
            deviceConfig = DeviceConfig()

            // Each check below replaces a default only when the parsed value is non-null. A key
            // that is absent or sent as null therefore leaves the DeviceConfig default in place
            // rather than clearing it. For example,
            // {"messageType":"getResponse","wifiEnabled":true} sets only wifiEnabled, and every
            // other setting keeps its default.
            if (requestJson.wifiEnabled != null) {
                deviceConfig.wifiEnabled = requestJson.wifiEnabled
            }

            if (requestJson.apn != null) {
                deviceConfig.apn = requestJson.apn
            }

            if (requestJson.wakeMode != null) {
                deviceConfig.wakeMode = requestJson.wakeMode
            }

            if (requestJson.reportInterval != null) {
                deviceConfig.reportInterval = requestJson.reportInterval
            }

            if (requestJson.radioPower != null) {
                deviceConfig.radioPower = requestJson.radioPower
            }

            if (requestJson.powerSaveEnabled != null) {
                deviceConfig.powerSaveEnabled = requestJson.powerSaveEnabled
            }

            if (requestJson.tripMode != null) {
                deviceConfig.tripMode = requestJson.tripMode
            }

            if (requestJson.uploadInterval != null) {
                deviceConfig.uploadInterval = requestJson.uploadInterval
            }

            if (requestJson.units != null) {
                deviceConfig.units = requestJson.units
            }

            if (requestJson.uploadRetries != null) {
                deviceConfig.uploadRetries = requestJson.uploadRetries
            }

            if (requestJson.powerMode != null) {
                deviceConfig.powerMode = requestJson.powerMode
            }

            if (requestJson.measurementInterval != null) {
                deviceConfig.measurementInterval = requestJson.measurementInterval
            }

            if (requestJson.dataPushEnabled != null) {
                deviceConfig.dataPushEnabled = requestJson.dataPushEnabled
            }

            if (requestJson.sensorType != null) {
                deviceConfig.sensorType = requestJson.sensorType
            }

            if (requestJson.shockThreshold != null) {
                deviceConfig.shockThreshold = requestJson.shockThreshold
            }

            if (requestJson.sleepMode != null) {
                deviceConfig.sleepMode = requestJson.sleepMode
            }

            if (requestJson.serverHost != null) {
                deviceConfig.serverHost = requestJson.serverHost
            }

            if (requestJson.serverPort != null) {
                deviceConfig.serverPort = requestJson.serverPort
            }

            if (requestJson.motionAlarm != null) {
                deviceConfig.motionAlarm = requestJson.motionAlarm
            }

            if (requestJson.motionThreshold != null) {
                deviceConfig.motionThreshold = requestJson.motionThreshold
            }

            if (requestJson.motionSensitivity != null) {
                deviceConfig.motionSensitivity = requestJson.motionSensitivity
            }

            if (requestJson.transmitPower != null) {
                deviceConfig.transmitPower = requestJson.transmitPower
            }

            if (requestJson.ledEnabled != null) {
                deviceConfig.ledEnabled = requestJson.ledEnabled
            }

            if (requestJson.alarmEnabled != null) {
                deviceConfig.alarmEnabled = requestJson.alarmEnabled
            }

            if (requestJson.tiltThreshold != null) {
                deviceConfig.tiltThreshold = requestJson.tiltThreshold
            }

            if (requestJson.timeZone != null) {
                deviceConfig.timeZone = requestJson.timeZone
            }

            if (requestJson.firmwareUpdateEnabled != null) {
                deviceConfig.firmwareUpdateEnabled = requestJson.firmwareUpdateEnabled
            }

            if (requestJson.highTempAlarm != null) {
                deviceConfig.highTempAlarm = requestJson.highTempAlarm
            }

            if (requestJson.humidityAlarm != null) {
                deviceConfig.humidityAlarm = requestJson.humidityAlarm
            }

            if (requestJson.humidityLowThreshold != null) {
                deviceConfig.humidityLowThreshold = requestJson.humidityLowThreshold
            }

            if (requestJson.highTempThreshold != null) {
                deviceConfig.highTempThreshold = requestJson.highTempThreshold
            }

            if (requestJson.humidityHighThreshold != null) {
                deviceConfig.humidityHighThreshold = requestJson.humidityHighThreshold
            }

            if (requestJson.gpsInterval != null) {
                deviceConfig.gpsInterval = requestJson.gpsInterval
            }

            if (requestJson.heartbeatInterval != null) {
                deviceConfig.heartbeatInterval = requestJson.heartbeatInterval
            }

            if (requestJson.gpsEnabled != null) {
                deviceConfig.gpsEnabled = requestJson.gpsEnabled
            }

            if (requestJson.gpsTimeout != null) {
                deviceConfig.gpsTimeout = requestJson.gpsTimeout
            }

            if (requestJson.networkMode != null) {
                deviceConfig.networkMode = requestJson.networkMode
            }

            if (requestJson.networkTimeout != null) {
                deviceConfig.networkTimeout = requestJson.networkTimeout
            }

            if (requestJson.offlineBufferEnabled != null) {
                deviceConfig.offlineBufferEnabled = requestJson.offlineBufferEnabled
            }

            if (requestJson.deviceName != null) {
                deviceConfig.deviceName = requestJson.deviceName
            }

            if (requestJson.probeUnits != null) {
                deviceConfig.probeUnits = requestJson.probeUnits
            }

            if (requestJson.sampleInterval != null) {
                deviceConfig.sampleInterval = requestJson.sampleInterval
            }

            if (requestJson.retryCount != null) {
                deviceConfig.retryCount = requestJson.retryCount
            }

            if (requestJson.otaChannel != null) {
                deviceConfig.otaChannel = requestJson.otaChannel
            }

            if (requestJson.lowTempAlarm != null) {
                deviceConfig.lowTempAlarm = requestJson.lowTempAlarm
            }

            if (requestJson.alarmThreshold != null) {
                deviceConfig.alarmThreshold = requestJson.alarmThreshold
            }

            if (requestJson.batteryThreshold != null) {
                deviceConfig.batteryThreshold = requestJson.batteryThreshold
            }

            if (requestJson.probeType != null) {
                deviceConfig.probeType = requestJson.probeType
            }

            if (requestJson.pressureAlarm != null) {
                deviceConfig.pressureAlarm = requestJson.pressureAlarm
            }

            if (requestJson.pressureHighThreshold != null) {
                deviceConfig.pressureHighThreshold = requestJson.pressureHighThreshold
            }

            if (requestJson.pressureLowThreshold != null) {
                deviceConfig.pressureLowThreshold = requestJson.pressureLowThreshold
            }

            if (requestJson.probeEnabled != null) {
                deviceConfig.probeEnabled = requestJson.probeEnabled
            }

            if (requestJson.probeOffset != null) {
                deviceConfig.probeOffset = requestJson.probeOffset
            }

            if (requestJson.daylightSavingEnabled != null) {
                deviceConfig.daylightSavingEnabled = requestJson.daylightSavingEnabled
            }

            if (requestJson.debugEnabled != null) {
                deviceConfig.debugEnabled = requestJson.debugEnabled
            }

            if (requestJson.dstOffset != null) {
                deviceConfig.dstOffset = requestJson.dstOffset
            }

            if (requestJson.vibrationAlarm != null) {
                deviceConfig.vibrationAlarm = requestJson.vibrationAlarm
            }

            if (requestJson.wakeInterval != null) {
                deviceConfig.wakeInterval = requestJson.wakeInterval
            }

            if (requestJson.radioBand != null) {
                deviceConfig.radioBand = requestJson.radioBand
            }

            if (requestJson.lowTempThreshold != null) {
                deviceConfig.lowTempThreshold = requestJson.lowTempThreshold
            }

            if (requestJson.zoneId != null) {
                deviceConfig.zoneId = requestJson.zoneId
            }
            if (requestJson.wifiScanEnabled != null) {
                deviceConfig.wifiScanEnabled = requestJson.wifiScanEnabled
            }

            if (requestJson.wifiSsid != null) {
                deviceConfig.wifiSsid = requestJson.wifiSsid
            }

            if (requestJson.wifiScanInterval != null) {
                deviceConfig.wifiScanInterval = requestJson.wifiScanInterval
            }

            if (requestJson.retryInterval != null) {
                deviceConfig.retryInterval = requestJson.retryInterval
            }

            if (requestJson.roamingEnabled != null) {
                deviceConfig.roamingEnabled = requestJson.roamingEnabled
            }

            if (requestJson.rssiThreshold != null) {
                deviceConfig.rssiThreshold = requestJson.rssiThreshold
            }

            if (requestJson.vibrationThreshold != null) {
                deviceConfig.vibrationThreshold = requestJson.vibrationThreshold
            }

            if (requestJson.checkInInterval != null) {
                deviceConfig.checkInInterval = requestJson.checkInInterval
            }

            if (requestJson.lowBatteryThreshold != null) {
                deviceConfig.lowBatteryThreshold = requestJson.lowBatteryThreshold
            }

            // The transmitter's and info board's own values, under the device's keys.
            requestJson.transmitterType?.let { deviceConfig.txMode = it }
            // ?.let works the same way as the if checks above: a null or missing key leaves the
            // default. These lines are the reverse of requestToJson's renamed block, so
            // transmitterType goes back to txMode and transmitterDutyCycle back to outputTrim.
            requestJson.callSign?.let { deviceConfig.callSign = it }
            requestJson.repeaterMode?.let { deviceConfig.rfChannelType = it }
            requestJson.powerUpTransmitHours?.let { deviceConfig.transmitContinuously = it }
            requestJson.transmitScheduleStartHour?.let { deviceConfig.normalTransmitStart = it }
            requestJson.transmitScheduleStopHour?.let { deviceConfig.normalTransmitEnd = it }
            requestJson.transmitScheduleStartMinute?.let { deviceConfig.betweenMinuteStart = it }
            requestJson.transmitScheduleStopMinute?.let { deviceConfig.betweenMinutesEnd = it }
            requestJson.transmitterRfChannel?.let { deviceConfig.rfMode = it }
            requestJson.repeaterRfChannel?.let { deviceConfig.receiveChannel = it }
            requestJson.packageFirmwareVersion?.let { deviceConfig.firmwareVersion = it }
            // modelType returns to model, the value requestToJson compares with TX400 when this
            // config is sent back out.
            requestJson.modelType?.let { deviceConfig.model = it }
            requestJson.dstTimeZoneId?.let { deviceConfig.timezoneIndex = it }
            requestJson.gmtOffsetHours?.let { deviceConfig.gmtOffsetHours = it }
            requestJson.usesDst?.let { deviceConfig.usesDst = it }
            requestJson.dstStartChangeHours?.let { deviceConfig.dstStartChangeHours = it }
            requestJson.dstStartMonth?.let { deviceConfig.dstStartMonth = it }
            requestJson.dstStartWeek?.let { deviceConfig.dstStartWeek = it }
            requestJson.dstStartDayIndex?.let { deviceConfig.dstStartDayIndex = it }
            requestJson.dstStartHour?.let { deviceConfig.dstStartHour = it }
            requestJson.dstEndMonth?.let { deviceConfig.dstEndMonth = it }
            requestJson.dstEndWeek?.let { deviceConfig.dstEndWeek = it }
            requestJson.dstEndDayIndex?.let { deviceConfig.dstEndDayIndex = it }
            requestJson.dstEndHour?.let { deviceConfig.dstEndHour = it }
            requestJson.radioTemperatureC?.let { deviceConfig.radioTemperature = it }
            requestJson.hostTemperatureC?.let { deviceConfig.hostTemperature = it }
            requestJson.dailyCheckinTime?.let { deviceConfig.dailyCheckinTime = it }
            requestJson.transmitterDutyCycle?.let { deviceConfig.outputTrim = it }
            requestJson.transmitterPwmPeriod?.let { deviceConfig.maxPower = it }
            requestJson.transmitterPllVcoi?.let { deviceConfig.pllVcoi = it }
            requestJson.vswrThreshold?.let { deviceConfig.vswrThreshold = it }
            requestJson.vswrCalibrationCycles?.let { deviceConfig.vswrCalibCycle = it }
            requestJson.vswrMinimum?.let { deviceConfig.vswrMinimum = it }
            requestJson.vswrMaximum?.let { deviceConfig.vswrMaximum = it }
            requestJson.scratchpad1?.let { deviceConfig.scratchPadOne = it }
            requestJson.scratchpad2?.let { deviceConfig.scratchPadTwo = it }
            requestJson.scratchpad3?.let { deviceConfig.scratchPadThree = it }
            requestJson.macAddress?.let { deviceConfig.macAddress = it }
        }

        // The arguments are positional, so their order must match XRDeviceRequest's constructor:
        // messageType, protocolVersion, status, device, query, statusLog, data. If that
        // constructor is reordered, values could land in the wrong fields without any error.
        return XRDeviceRequest(
            requestJson.messageType,
            requestJson.protocolVersion,
            requestJson.status,
            deviceConfig,
            requestJson.query,
            requestJson.statusLog,
            requestJson.data
        )
    }
}
