/*
 * Models a "get" message asking the device for a fixed list of engineering readings and settings,
 * sent under the JSON key "query".
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With no arguments, the constructor yields a complete request: protocol version 1, check-in count
 * 0 and thirteen query names.
 */
@JsonClass(generateAdapter = true)
data class XRDeviceEngineeringRequest(
    @Json(name="messageType") val messageType: String = "get",
    @Json(name="protocolVersion") val protocolVersion: Long? = 1,
    @Json(name="checkInCount") val checkInCount: Int = 0,
    @Json(name="query") val properties: List<String>? = listOf(
        "macAddress",
        "transmitterDutyCycle",
        "transmitterPwmPeriod",
        "radioTemperatureC",
        "hostTemperatureC",
        "vswrThreshold",
        "vswrCalibrationCycles",
        "vswrMinimum",
        "vswrMaximum",
        "scratchpad1",
        "scratchpad2",
        "scratchpad3",
        "transmitterPllVcoi",
    )
)
