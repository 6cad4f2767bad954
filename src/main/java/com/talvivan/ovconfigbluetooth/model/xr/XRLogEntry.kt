/*
 * Holds one log entry's numeric code, which may be null.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class XRLogEntry(
    @Json(name = "code")
    val code: Int?
)
