/*
 * Moshi model for one firmware release: a required version string, with an optional image URL and
 * supported chip architectures.
 */
package com.talvivan.ovfactoryconfig.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AvailableFirmware(
    @Json(name = "version_number")
    val version: String,
    @Json(name = "firmware_image_url")
    val fileUrl: String? = null,
    @Json(name = "chip_architectures")
    val architectures: List<ChipArchitecture>? = null
)
