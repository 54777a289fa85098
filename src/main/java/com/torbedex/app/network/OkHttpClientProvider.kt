/*
 * Holds one shared OkHttpClient, built on first access, with 30-second connect, read and write
 * timeouts and retry on connection failure.
 */
package com.torbedex.app.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * OkHttpClient provider
 */
object OkHttpClientProvider {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
