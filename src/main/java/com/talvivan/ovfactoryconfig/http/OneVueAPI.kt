/*
 * Declares the Retrofit call for the backend's time zone list and the HTTP status code counted as
 * success.
 */
package com.talvivan.ovfactoryconfig.http

import com.talvivan.ovfactoryconfig.model.TimeZone
import retrofit2.Call
import retrofit2.http.GET

/**
 * The backend's reference data.
 */
interface OneVueAPI {
    @GET("api/v1/timezones")
    fun getTimezones(): Call<List<TimeZone>>

    object ResponseCodes {
        const val successCode = 200
    }
}
