package com.talvivan.ovfactoryconfig.http

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.net.URISyntaxException

class HostSelectionInterceptor : Interceptor {
    /**
     * Volatile so a host set on another thread is seen by the next request.
     */
    @Volatile private var hostUrl: HttpUrl? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Get the new host from our variable
        val newHost = hostUrl
        // Hosts containing "dataapi" keep their own address. Other requests take scheme, host and
        // port from hostUrl and keep their path and query.
        if (newHost != null && !request.url.host.contains("dataapi")) {
            try {
                val newUrl = request.url.newBuilder()
                newUrl.scheme(newHost.scheme)
                newUrl.host(
                    newHost.toUrl().toURI().host
                )
                newUrl.port(newHost.port)

                request = request.newBuilder()
                    .url(newUrl.build())
                    .build()
            }catch (e: URISyntaxException){
                e.printStackTrace()
            }
        }

        return chain.proceed(request)
    }

    /**
     * Throws on a string that isn't a valid http or https URL.
     */
    fun setHost(host: String) {
        this.hostUrl = host.toHttpUrl()
    }
}
