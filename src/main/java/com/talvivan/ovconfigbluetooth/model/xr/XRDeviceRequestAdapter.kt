package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class XRDeviceRequestAdapter {

    /**
     * Top-level fields are always copied, but device settings only when a device is present. With
     * a null device, every setting on x keeps the value XRDeviceRequestJson() starts with.
     */
    @ToJson
    internal fun requestToJson(request: XRDeviceRequest): XRDeviceRequestJson {
        val x = XRDeviceRequestJson()
        x.messageType = request.messageType
        x.protocolVersion = request.protocolVersion
        x.status = request.status
        x.query = request.query
        x.statusLog = request.statusLog
        x.data = request.data

        // The settings written here are not the same set that requestFromJson reads back. logLevel
        // is written but never read, and keys such as sleepMode, zoneId or checkInInterval are
        // read but never written. A setting added on one side needs adding on the other to survive
        // a round trip.
        if (request.device != null) {
            // Each DeviceConfig setting goes onto the same-named property of x, so the nesting is
            // not kept on the wire.
            x.wakeMode = request.device?.wakeMode
            x.wakeInterval = request.device?.wakeInterval
            x.radioPower = request.device?.radioPower
            x.radioBand = request.device?.radioBand
            x.apn = request.device?.apn
            x.powerMode = request.device?.powerMode
            x.transmitPower = request.device?.transmitPower
            x.units = request.device?.units
            x.tripMode = request.device?.tripMode
            x.uploadInterval = request.device?.uploadInterval
            x.logLevel = request.device?.logLevel
            x.dataPushEnabled = request.device?.dataPushEnabled
            x.sampleInterval = request.device?.sampleInterval
            x.serverPort = request.device?.serverPort
            x.shockThreshold = request.device?.shockThreshold
            x.sensorType = request.device?.sensorType
            x.serverHost = request.device?.serverHost
            x.motionSensitivity = request.device?.motionSensitivity
            x.motionAlarm = request.device?.motionAlarm
            x.timeZone = request.device?.timeZone
            x.ledEnabled = request.device?.ledEnabled
            x.alarmEnabled = request.device?.alarmEnabled
            x.firmwareUpdateEnabled = request.device?.firmwareUpdateEnabled
            x.highTempAlarm = request.device?.highTempAlarm
            x.humidityAlarm = request.device?.humidityAlarm
            x.humidityLowThreshold = request.device?.humidityLowThreshold
            x.highTempThreshold = request.device?.highTempThreshold
            x.humidityHighThreshold = request.device?.humidityHighThreshold
            x.gpsInterval = request.device?.gpsInterval
            x.heartbeatInterval = request.device?.heartbeatInterval
            x.gpsEnabled = request.device?.gpsEnabled
            x.gpsTimeout = request.device?.gpsTimeout
            x.motionThreshold = request.device?.motionThreshold
            x.networkMode = request.device?.networkMode
            x.networkTimeout = request.device?.networkTimeout
            x.deviceName = request.device?.deviceName
            x.probeOffset = request.device?.probeOffset
            x.rssiThreshold = request.device?.rssiThreshold
            x.reportInterval = request.device?.reportInterval
            x.offlineBufferEnabled = request.device?.offlineBufferEnabled
            x.lowBatteryThreshold = request.device?.lowBatteryThreshold
            x.alarmThreshold = request.device?.alarmThreshold
            x.batteryThreshold = request.device?.batteryThreshold
            x.powerSaveEnabled = request.device?.powerSaveEnabled
            x.pressureAlarm = request.device?.pressureAlarm
            x.pressureHighThreshold = request.device?.pressureHighThreshold
            x.pressureLowThreshold = request.device?.pressureLowThreshold
            x.probeEnabled = request.device?.probeEnabled
            x.debugEnabled = request.device?.debugEnabled
            x.daylightSavingEnabled = request.device?.daylightSavingEnabled
            x.dstOffset = request.device?.dstOffset
            x.uploadRetries = request.device?.uploadRetries
            x.vibrationThreshold = request.device?.vibrationThreshold
            x.wifiSsid = request.device?.wifiSsid
            x.wifiEnabled = request.device?.wifiEnabled
            x.wifiScanInterval = request.device?.wifiScanInterval
            x.wifiScanEnabled = request.device?.wifiScanEnabled
            x.retryCount = request.device?.retryCount
            x.retryInterval = request.device?.retryInterval
            x.roamingEnabled = request.device?.roamingEnabled

            // The transmitter's and info board's own values, under the device's keys.
            x.transmitterType = request.device?.txMode
            x.callSign = request.device?.callSign
            x.repeaterMode = request.device?.rfChannelType
            x.powerUpTransmitHours = request.device?.transmitContinuously
            x.transmitScheduleStartHour = request.device?.normalTransmitStart
            x.transmitScheduleStopHour = request.device?.normalTransmitEnd
            x.transmitScheduleStartMinute = request.device?.betweenMinuteStart
            x.transmitScheduleStopMinute = request.device?.betweenMinutesEnd
            x.transmitterRfChannel = request.device?.rfMode
            x.repeaterRfChannel = request.device?.receiveChannel
            x.packageFirmwareVersion = request.device?.firmwareVersion
            x.modelType = request.device?.model
            x.dstTimeZoneId = request.device?.timezoneIndex
            x.gmtOffsetHours = request.device?.gmtOffsetHours
            x.usesDst = request.device?.usesDst
            x.dstStartChangeHours = request.device?.dstStartChangeHours
            x.dstStartMonth = request.device?.dstStartMonth
            x.dstStartWeek = request.device?.dstStartWeek
            x.dstStartDayIndex = request.device?.dstStartDayIndex
            x.dstStartHour = request.device?.dstStartHour
            x.dstEndMonth = request.device?.dstEndMonth
            x.dstEndWeek = request.device?.dstEndWeek
            x.dstEndDayIndex = request.device?.dstEndDayIndex
            x.dstEndHour = request.device?.dstEndHour
            x.radioTemperatureC = request.device?.radioTemperature
            x.hostTemperatureC = request.device?.hostTemperature
            x.dailyCheckinTime = request.device?.dailyCheckinTime
            x.transmitterDutyCycle = request.device?.outputTrim
            x.transmitterPwmPeriod = request.device?.maxPower
            x.transmitterPllVcoi = request.device?.pllVcoi
            x.vswrThreshold = request.device?.vswrThreshold
            x.vswrCalibrationCycles = request.device?.vswrCalibCycle
            x.vswrMinimum = request.device?.vswrMinimum
            x.vswrMaximum = request.device?.vswrMaximum
            x.scratchpad1 = request.device?.scratchPadOne
            x.scratchpad2 = request.device?.scratchPadTwo
            x.scratchpad3 = request.device?.scratchPadThree
            x.macAddress = request.device?.macAddress

            // Not sent for TX400 devices
            if (!request.device!!.model.equals("TX400", ignoreCase = true)) {
                // The model test ignores case, so "tx400" or "Tx400" also leave tiltThreshold at
                // whatever XRDeviceRequestJson() starts with.
                x.tiltThreshold = request.device?.tiltThreshold
            }
        }

        return x
    }

    /**
     * Settings are kept only for "getResponse" and "dumpResponse", matched exactly and
     * case-sensitively. For any other messageType the result has a null device, even if the JSON
     * carries settings.
     */
    @FromJson
    internal fun requestFromJson(requestJson: XRDeviceRequestJson): XRDeviceRequest {
        var deviceConfig: DeviceConfig? = null

        // Device settings are only read from get and dump responses
        if (requestJson.messageType == "getResponse" || requestJson.messageType == "dumpResponse") {
            // Once the type matches, a DeviceConfig is always created, even with no setting keys.
            // For example, {"messageType":"getResponse"} yields a non-null device holding only
            // DeviceConfig() defaults.
            deviceConfig = DeviceConfig()

            // Each setting is copied only when non-null. A missing key and an explicit JSON null
            // both leave the DeviceConfig default in place rather than clearing it.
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

            // tiltThreshold is read for every model, including TX400, although requestToJson never
            // sends it for that model.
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

        // These arguments are positional and follow XRDeviceRequest's constructor order:
        // messageType, protocolVersion, status, device, query, statusLog, data. Reordering
        // parameters that share a type would swap values without any compile error.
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
