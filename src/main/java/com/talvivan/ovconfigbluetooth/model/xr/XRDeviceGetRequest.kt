/*
 * Models the routine "get" message that asks the device for its configuration, schedule, identity
 * and firmware values, listed under the JSON key "query".
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Calling it with no arguments gives messageType "get", protocol version 1, check-in count 0 and a
 * query of sixteen names; a caller can pass its own list instead.
 */
@JsonClass(generateAdapter = true)
data class XRDeviceGetRequest(
    @Json(name="messageType") val messageType: String = "get",
    @Json(name="protocolVersion") val protocolVersion: Long? = 1,
    @Json(name="checkInCount") val checkInCount: Int = 0,
    @Json(name="query") val properties: List<String>? = listOf(
        "transmitterType",
        "transmitterRfChannel",
        "repeaterRfChannel",
        "repeaterMode",
        "powerUpTransmitHours",
        "transmitScheduleStartHour",
        "transmitScheduleStopHour",
        "transmitScheduleStartMinute",
        "transmitScheduleStopMinute",
        "packageFirmwareVersion",
        "modelType",
        "callSign",
        "macAddress",
        "transmitterDutyCycle",
        "transmitterPwmPeriod",
        "dstTimeZoneId"
    )
)
