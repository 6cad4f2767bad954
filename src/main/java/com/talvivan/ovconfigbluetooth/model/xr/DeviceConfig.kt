/*
 * Holds one device's settings as nullable properties, where null means "not set". A request built
 * from it can therefore carry only the values a caller chose. The transmitter values and the
 * shared settings up to macAddress come in through the constructor; the rest are body properties
 * that are set after construction. outputTrimMax mirrors maxPower, and checkinDate renders
 * dailyCheckinTime as text.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A device's settings. A set request carries only the values that are not null, so every value
 * defaults to null. The transmitter's own values come first; the others are the settings the
 * wire form shares with older device families.
 */
class DeviceConfig(
    var txMode: Int? = null,
    var callSign: String? = null,
    var rfChannelType: Long? = null,
    var transmitContinuously: Long? = null,
    var normalTransmitStart: Long? = null,
    var normalTransmitEnd: Long? = null,
    var betweenMinuteStart: Long? = null,
    var betweenMinutesEnd: Long? = null,
    var firmwareVersion: String? = null,
    var model: String? = null,
    var timezoneIndex: Int? = null,
    var gmtOffsetHours: Int? = null,
    var usesDst: Int? = null,
    var dstStartChangeHours: Int? = null,
    var dstStartMonth: Int? = null,
    var dstStartWeek: Int? = null,
    var dstStartDayIndex: Int? = null,
    var dstStartHour: Int? = null,
    var dstEndMonth: Int? = null,
    var dstEndWeek: Int? = null,
    var dstEndDayIndex: Int? = null,
    var dstEndHour: Int? = null,
    var radioTemperature: Double? = null,
    var hostTemperature: Double? = null,
    var dailyCheckinTime: Long? = null,
    var wakeMode: String? = null,
    var wakeInterval: Int? = null,
    var radioPower: Int? = null,
    var radioBand: String? = null,
    var apn: String? = null,
    var powerMode: String? = null,
    var transmitPower: Int? = null,
    var units: String? = null,
    var tripMode: String? = null,
    var uploadInterval: Int? = null,
    var rfMode: Int? = null,
    var receiveChannel: Int? = null,
    var logLevel: String? = null,
    var dataPushEnabled: Boolean? = null,
    var sampleInterval: Int? = null,
    var serverPort: Int? = null,
    var shockThreshold: Int? = null,
    var sensorType: String? = null,
    var serverHost: String? = null,
    var motionSensitivity: Int? = null,
    var motionAlarm: Boolean? = null,
    var timeZone: String? = null,
    var ledEnabled: Boolean? = null,
    var alarmEnabled: Boolean? = null,
    var firmwareUpdateEnabled: Boolean? = null,
    var highTempAlarm: Boolean? = null,
    var humidityAlarm: Boolean? = null,
    var humidityLowThreshold: Int? = null,
    var highTempThreshold: Int? = null,
    var humidityHighThreshold: Int? = null,
    var outputTrim: Int? = null,
    var maxPower: Int? = null,
    var pllVcoi: Int? = null,
    var gpsInterval: Int? = null,
    var heartbeatInterval: Int? = null,
    var vswrThreshold: Float? = null,
    var vswrCalibCycle: Int? = null,
    var vswrMinimum: Int? = null,
    var vswrMaximum: Int? = null,
    var scratchPadOne: Long? = null,
    var scratchPadTwo: Long? = null,
    var scratchPadThree: Long? = null,
    var gpsEnabled: Boolean? = null,
    var gpsTimeout: Int? = null,
    var motionThreshold: Int? = null,
    var macAddress: String? = null
) {
    // From here down the settings are body properties, not constructor parameters. A caller sets
    // them after creating the object, and they also start null.
    var networkMode: String? = null
    var networkTimeout: Int? = null
    var deviceName: String? = null
    var probeOffset: Int? = null
    var rssiThreshold: Int? = null
    var reportInterval: Int? = null
    var offlineBufferEnabled: Boolean? = null
    var lowBatteryThreshold: Int? = null
    var alarmThreshold: Int? = null
    var batteryThreshold: Int? = null
    var powerSaveEnabled: Boolean? = null
    var pressureAlarm: Boolean? = null
    var pressureHighThreshold: Int? = null
    var pressureLowThreshold: Int? = null
    var probeEnabled: Boolean? = null
    var debugEnabled: Boolean? = null
    // This Boolean is separate from usesDst, which is an Int; nothing here keeps the two in step.
    var daylightSavingEnabled: Boolean? = null
    var dstOffset: Int? = null
    var uploadRetries: Int? = null
    var vibrationThreshold: Int? = null
    var wifiSsid: String? = null
    var wifiEnabled: Boolean? = null
    var wifiScanInterval: Int? = null
    var wifiScanEnabled: Boolean? = null
    var retryCount: Int? = null
    var retryInterval: Int? = null
    var roamingEnabled: Boolean? = null
    var tiltThreshold: Int? = null
    var measurementInterval: Int? = null
    var sleepMode: String? = null
    var probeUnits: String? = null
    var otaChannel: Int? = null
    var lowTempAlarm: Boolean? = null
    var probeType: String? = null
    var vibrationAlarm: Boolean? = null
    var lowTempThreshold: Int? = null
    var zoneId: String? = null
    var checkInInterval: Int? = null

    /** The output trim is a share of the PWM period, so the period is the trim's maximum. */
    val outputTrimMax: Int?
        get() = maxPower

    /** The daily check-in time (seconds since 1970, UTC) as a UTC date and time. */
    fun checkinDate(): String? {
        // With no check-in time set, no date text is produced.
        val seconds = dailyCheckinTime ?: return null
        // A new SimpleDateFormat on each call means no formatter is shared between threads.
        // Locale.US keeps the digits ASCII whatever the device locale.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // Without UTC the formatter would use the device's default zone and shift the shown time.
        format.timeZone = TimeZone.getTimeZone("UTC")
        // Seconds times 1000 gives the milliseconds Date expects, and the Long arithmetic avoids
        // Int overflow. Example: 86400 becomes 86400000 ms, which formats as 1970-01-02 00:00.
        return format.format(Date(seconds * 1000))
    }
}
