/*
 * Builds the HTTP stack in order: a host-selection interceptor, then an OkHttp client with
 * 120-second timeouts that runs it, then a Retrofit instance with Moshi conversion, and finally
 * the two API services created from that Retrofit. The base URL comes from shared preferences on
 * the first createRetrofit call and is reused by every later call on the same instance.
 */
package com.talvivan.ovfactoryconfig.http

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.talvivan.ovfactoryconfig.R
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

class NetworkModule {
    /**
     * Cached after the first createRetrofit call, so later changes to the server preference do not
     * reach Retrofit instances built by this same module.
     */
    private var baseUrl: String? = null

    fun createHostSelectionInterceptor(): HostSelectionInterceptor {
        return HostSelectionInterceptor()
    }

    fun createOkHttpClient(hostSelectionInterceptor: HostSelectionInterceptor): OkHttpClient {
        val logger = HttpLoggingInterceptor()
        // set your desired log level
        logger.level = HttpLoggingInterceptor.Level.BODY
        val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(hostSelectionInterceptor)
        return httpClient.build()
    }

    fun createRetrofit(moshi: Moshi, okHttpClient: OkHttpClient, context: Context): Retrofit {
        if(baseUrl == null) {
            val prefs: SharedPreferences = context.getSharedPreferences(
                context.getString(R.string.prefs_name), Context.MODE_PRIVATE
            )
            // Falls back to the default URL when no server preference has been stored.
            baseUrl = prefs.getString(
                context.getString(R.string.server_pref),
                "https://api.example"
            )
        }
        // Callers set LiveData values in their callbacks, so those run on the main thread.
        return Retrofit.Builder()
            .callbackExecutor(ContextCompat.getMainExecutor(context))
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(okHttpClient)
            .baseUrl(baseUrl!!)
            .build()
    }

    /**
     * Retrofit builds the implementation from the interface's annotations.
     */
    fun createOneVueApi(retrofit: Retrofit): OneVueAPI {
        return retrofit.create(OneVueAPI::class.java)
    }

    fun createFirmwareApi(retrofit: Retrofit): FirmwareAPI {
        return retrofit.create(FirmwareAPI::class.java)
    }
}
