package com.talvivan.ovfactoryconfig.http

import com.talvivan.ovfactoryconfig.model.AvailableFirmware
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The backend's firmware releases and their images.
 */
interface FirmwareAPI {
    @GET("api/v1/firmware")
    fun getAvailableFirmware(): Call<List<AvailableFirmware>>

    /** fileUrl is a release's firmware_image_url, absolute or relative to the server. */
    @Streaming
    @GET
    fun getDeviceFirmwareFile(@Url fileUrl: String): Call<ResponseBody?>
}
