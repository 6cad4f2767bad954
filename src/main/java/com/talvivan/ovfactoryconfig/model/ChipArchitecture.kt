/*
 * Moshi model for a chip architecture entry, where both fields may be absent in the JSON.
 */
package com.talvivan.ovfactoryconfig.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChipArchitecture(
    @Json(name = "id")
    val id: Long? = null,
    @Json(name = "code")
    val code: String? = null
)
