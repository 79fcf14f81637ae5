/*
 * Builds one OkHttp client and one Retrofit-backed CloudflareApi on top of it, both lazily. Every
 * caller therefore shares one connection pool, base URL and set of timeouts.
 */
package com.calbevio.store.network

import com.calbevio.store.utils.AppUtils
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    /**
     * Resolved once, when the object is first touched; whatever AppUtils.serverUrl returns for
     * this address becomes the Retrofit base URL.
     */
    private val BASE_URL = AppUtils.serverUrl("https://store-api.example/")

    val okHttpClient: OkHttpClient by lazy {
        // Keeps up to 8 idle connections for 5 minutes, offers HTTP/2 before HTTP/1.1, and lets
        // OkHttp retry a failed connection attempt.
        OkHttpClient.Builder()
            .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    val instance: CloudflareApi by lazy {
        // Nothing is built until instance is first read, and that first read also creates
        // okHttpClient.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CloudflareApi::class.java)
    }
}
