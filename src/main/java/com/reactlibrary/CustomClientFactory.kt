package com.reactlibrary

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.ReactCookieJarContainer
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The OkHttp client for JS fetch: no time-outs, as React Native's own; cookies kept when asked. */
class CustomClientFactory(private val keepCookies: Boolean) : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
        if (keepCookies) builder.cookieJar(ReactCookieJarContainer())
        return builder.build()
    }
}
