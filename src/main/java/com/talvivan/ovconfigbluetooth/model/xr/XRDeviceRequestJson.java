package com.talvivan.ovconfigbluetooth.model.xr;

import java.util.List;

/**
 * The flat wire form of XRDeviceRequest: the message fields and every device setting side by side,
 * each under its wire key. A plain Java class with public fields, so Moshi's built-in class
 * adapter reads and writes it and leaves null fields out.
 */
public class XRDeviceRequestJson {
    public String messageType;
    public Long protocolVersion;
    public String status;
    public List<String> query;
    public List<XRLogEntry> statusLog;
    public String data;

    // The transmitter's and info board's own values, under the keys the get requests query.
    public String callSign, packageFirmwareVersion, modelType, macAddress;
    public Integer transmitterType, transmitterRfChannel, repeaterRfChannel, dstTimeZoneId;
    public Long repeaterMode, powerUpTransmitHours, transmitScheduleStartHour,
            transmitScheduleStopHour, transmitScheduleStartMinute, transmitScheduleStopMinute;
    public Integer gmtOffsetHours, usesDst, dstStartChangeHours, dstStartMonth, dstStartWeek,
            dstStartDayIndex, dstStartHour, dstEndMonth, dstEndWeek, dstEndDayIndex, dstEndHour;
    public Integer transmitterDutyCycle, transmitterPwmPeriod, transmitterPllVcoi;
    public Integer vswrCalibrationCycles, vswrMinimum, vswrMaximum;
    public Long scratchpad1, scratchpad2, scratchpad3;
    public Float vswrThreshold;
    public Double radioTemperatureC, hostTemperatureC;
    public Long dailyCheckinTime;

    // Settings shared with older device families.
    public String wakeMode, radioBand, apn, powerMode, units, tripMode, logLevel, sensorType,
            serverHost, timeZone, networkMode, deviceName, wifiSsid, sleepMode, probeUnits,
            probeType, zoneId;
    public Integer wakeInterval, radioPower, transmitPower, uploadInterval, sampleInterval,
            serverPort, shockThreshold, motionSensitivity, humidityLowThreshold, highTempThreshold,
            humidityHighThreshold, gpsInterval, heartbeatInterval, gpsTimeout, motionThreshold,
            networkTimeout, probeOffset, rssiThreshold, reportInterval, lowBatteryThreshold,
            alarmThreshold, batteryThreshold, pressureHighThreshold, pressureLowThreshold,
            dstOffset, uploadRetries, vibrationThreshold, wifiScanInterval, retryCount,
            retryInterval, tiltThreshold, measurementInterval, otaChannel, lowTempThreshold,
            checkInInterval;
    public Boolean dataPushEnabled, motionAlarm, ledEnabled, alarmEnabled, firmwareUpdateEnabled,
            highTempAlarm, humidityAlarm, gpsEnabled, offlineBufferEnabled, powerSaveEnabled,
            pressureAlarm, probeEnabled, debugEnabled, daylightSavingEnabled, wifiEnabled,
            wifiScanEnabled, roamingEnabled, lowTempAlarm, vibrationAlarm;
}
