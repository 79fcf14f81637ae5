/*
 * Declares the Retrofit endpoints of one backend, all against the root path. Query parameters
 * select the table, column, value, token and response format, and every call returns raw Gson
 * JSON.
 */
package com.calbevio.store.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit generates the implementation; each suspend call must run in a coroutine and either
 * returns the parsed body or throws on failure.
 */
interface CloudflareApi {

    @GET("/")
    suspend fun getPaymentMethods(
        @Query("table") table: String = "Payment_Methods",
        @Query("token") token: String = "YOUR_API_TOKEN",
        @Query("format") format: String = "object"
    ): JsonElement

    /**
     * Filters the purchase table by matching the col column against the given value, here the
     * user's email.
     */
    @GET("/")
    suspend fun getUserPurchases(
        @Query("val") email: String,
        @Query("table") table: String = "Purchased_data",
        @Query("col") col: String = "UserEmail",
        @Query("token") token: String = "YOUR_API_TOKEN",
        @Query("format") format: String = "object"
    ): JsonElement

    /**
     * The Gson converter serializes the payload as the request body, while the target table
     * travels in the query string.
     */
    @POST("/")
    suspend fun submitPayment(
        @Query("table") table: String = "Purchased_data",
        @Query("token") token: String = "YOUR_API_TOKEN",
        @Body payload: JsonObject
    ): JsonElement

    @GET("/")
    suspend fun getAllData(
        @Query("action") action: String = "get_all_data",
        @Query("token") token: String = "YOUR_API_TOKEN"
    ): JsonElement

    /**
     * Unlike the calls above, these two send no query parameters, so everything the server needs
     * must be inside the payload.
     */
    @POST("/")
    suspend fun authRequest(@Body payload: JsonObject): JsonElement

    @POST("/")
    suspend fun registerExtension(@Body payload: JsonObject): JsonElement
}
