/*
 * Describes a get message whose query lists seven keys; every field has a default, so
 * XRInfoBoardEngineeringRequest() alone is a complete request.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class XRInfoBoardEngineeringRequest(
    @Json(name = "messageType")
    val messageType: String = "get",

    @Json(name = "protocolVersion")
    val protocolVersion: Long? = 1,

    @Json(name = "checkInCount")
    val checkInCount: Int = 0,

    @Json(name = "query")
    val properties: List<String>? = listOf(
            "macAddress", "radioTemperatureC", "hostTemperatureC",
            "dailyCheckinTime", "scratchpad1", "scratchpad2", "scratchpad3"
    )
)
