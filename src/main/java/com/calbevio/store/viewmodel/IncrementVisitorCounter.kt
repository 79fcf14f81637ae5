/*
 * Raises a visitor count on the server using blocking OkHttp calls, so execute has to run off the
 * main thread. It first asks for a server-side increment action. Only if that reply is
 * unsuccessful or lacks the text success does it read the table's first row and post back the
 * count plus one. Every error is printed and swallowed, so callers learn nothing about the
 * outcome.
 */
package com.calbevio.store.viewmodel

import com.calbevio.store.utils.AppUtils
import com.calbevio.store.network.RetrofitClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

class IncrementVisitorCounter {

    fun execute() {
        try {
            val client = RetrofitClient.okHttpClient

            // Try the increment_visitor_apk action first
            val actionUrl = AppUtils.serverUrl("https://api.example/?action=increment_visitor_apk&token=YOUR_API_TOKEN")
            val actionRequest = Request.Builder().url(actionUrl).build()
            val actionResponse = client.newCall(actionRequest).execute()
            val actionJsonStr = actionResponse.body?.string() ?: ""
            
            // The body check is a plain substring match, so any reply containing success anywhere
            // counts as done.
            if (!actionResponse.isSuccessful || !actionJsonStr.contains("success")) {
                // Fall back to reading the current row and writing back the incremented count
                val tableUrl = AppUtils.serverUrl("https://api.example/?table=Aix_Apk_Update&format=object&token=YOUR_API_TOKEN")
                val tableRequest = Request.Builder().url(tableUrl).build()
                val tableResponse = client.newCall(tableRequest).execute()
                val tableJsonStr = tableResponse.body?.string() ?: ""
                
                // The body must be a top-level JSON array; any other body throws and ends the
                // attempt in the catch.
                val jsonArray = JSONArray(tableJsonStr)
                if (jsonArray.length() > 0) {
                    val row = jsonArray.getJSONObject(0)
                    // A missing Id falls back to a fixed default. A missing or non-numeric count
                    // is treated as 0, so "41" becomes 42 and "abc" becomes 1.
                    val strId = row.optString("Id", "231231987")
                    val currentCountStr = row.optString("Visiter counter for APK", "0")
                    val currentCount = currentCountStr.toIntOrNull() ?: 0
                    val nextCount = currentCount + 1
                    
                    val patchUrl = AppUtils.serverUrl("https://api.example/?table=Aix_Apk_Update&col=Id&val=$strId&token=YOUR_API_TOKEN")
                    
                    val patchData = JSONObject().apply {
                        put("Visiter counter for APK", nextCount.toString())
                    }
                    val reqBody = RequestBody.create(
                        "application/json".toMediaTypeOrNull(), 
                        patchData.toString()
                    )
                    
                    val patchRequest = Request.Builder()
                        .url(patchUrl)
                        .post(reqBody)
                        .build()
                    // The response is closed at once to release the connection; its status is
                    // never checked.
                    client.newCall(patchRequest).execute().close()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
