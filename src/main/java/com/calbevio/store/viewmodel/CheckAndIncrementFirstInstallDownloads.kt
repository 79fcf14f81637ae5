/*
 * Counts the first install download on the server with at most three blocking HTTP calls on one
 * OkHttp client with 15-second timeouts, so it has to run off the Android main thread. It first
 * asks the server for a direct increment. If that is not accepted, it reads the first row of the
 * update table, adds one to its Downloads value and POSTs the new count back. The preference flag
 * is written only when one of these paths reports success, and any exception leaves it unwritten.
 */
package com.calbevio.store.viewmodel

import com.calbevio.store.utils.AppUtils
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Counts the first install download on the server and marks it as counted in [prefs] once that succeeded.
 */
internal fun checkAndIncrementFirstInstallDownloads(prefs: SharedPreferences) {
    // Network, I/O and JSON parse errors all land in the single catch below, which only prints the
    // trace, so a failure never reaches the prefs write.
    try {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        
        // 1. Ask the server to increment the download counter directly
        val incResp = client.newCall(
            Request.Builder()
                .url(AppUtils.serverUrl("https://store-api.example/?action=increment_app_download&token=YOUR_API_TOKEN"))
                .build()
        ).execute()
        // A missing body becomes an empty string, which can never pass the "success" check.
        val incBody = incResp.body?.string() ?: ""
        // Success needs both a 2xx status and the text "success" anywhere in the body, so a 200
        // reply with an error message still triggers the fallback.
        var success = incResp.isSuccessful && incBody.contains("success")

        if (!success) {
            // 2. Fallback: read the current count and write it back incremented
            val listResp = client.newCall(
                Request.Builder()
                    .url(AppUtils.serverUrl("https://store-api.example/?table=Aix_Apk_Update&format=object&token=YOUR_API_TOKEN"))
                    .build()
            ).execute()
            val bodyStr = listResp.body?.string() ?: ""
            // A body that is not a JSON array throws here and is handled by the outer catch.
            val arr = JSONArray(bodyStr)
            // An empty array leaves success false, so no update is sent and the flag stays unset.
            if (arr.length() > 0) {
                val entry = arr.getJSONObject(0)
                // Only the first row is used, and its Id falls back to a fixed default when the
                // field is missing.
                val idVal = entry.optString("Id", "231231987")
                val currentDownloads = entry.optInt("Downloads", 0)
                // For example, a stored count of 41 is written back as 42; a missing Downloads
                // field becomes 0 and is written as 1.
                val newDownloads = currentDownloads + 1

                val incUrl = AppUtils.serverUrl("https://store-api.example/?table=Aix_Apk_Update&col=Id&val=$idVal&token=YOUR_API_TOKEN")
                val updateJson = JSONObject()
                updateJson.put("Downloads", newDownloads)
                
                val payloadStr = updateJson.toString()
                val reqBody = payloadStr.toRequestBody("application/json".toMediaTypeOrNull())
                
                val postRequest = Request.Builder()
                    .url(incUrl)
                    .post(reqBody)
                    .build()
                    
                // The response is closed right away because only its status code is read
                // afterwards.
                val postResp = client.newCall(postRequest).execute().also { it.close() }
                success = postResp.isSuccessful
            }
        }

        // apply() writes the flag asynchronously and does not report failure.
        if (success) {
            prefs.edit().putBoolean("has_counted_first_install_download", true).apply()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
