/*
 * Adds one to a per-format download counter for a single item on the server, then copies the new
 * value into the view model's cached lists. It reads the current count with a GET and falls back
 * to the cached item's field when that read yields nothing usable. It then POSTs the count plus
 * one. Only after a successful POST does it switch to the main dispatcher to update _extensions or
 * _sourceCodes. Both requests use execute(), so the caller's thread blocks, and each exception is
 * printed and swallowed with no result reported.
 */
package com.calbevio.store.viewmodel

import com.calbevio.store.utils.AppUtils
import android.net.Uri
import com.calbevio.store.models.ExtensionItem
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun trackFormatDownload(
    scope: CoroutineScope,
    model: StoreViewModel,
    tableName: String,
    resolvedItemId: String,
    targetCol: String,
    item: ExtensionItem?
) {
    try {
        // If the client cannot be built, the function returns before any request is made.
        val client = try {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Current count from the server; null means it could not be read
        val fetchedVal = try {
            // The format=object request returns the row's columns in the first element of a
            // "value" array.
            val getUrl = AppUtils.serverUrl("https://api.store.example/?table=$tableName&col=id&val=${Uri.encode(resolvedItemId)}&token=YOUR_API_TOKEN&format=object")
            val getReq = Request.Builder().url(getUrl).build()
            val getResp = client.newCall(getReq).execute()
            // A null result means the count could not be read: a failed status, a missing "value"
            // key or an empty array. A row whose column is absent or JSON null counts as 0
            // instead.
            if (getResp.isSuccessful) {
                val bodyStr = getResp.body?.string() ?: ""
                val jsonObj = JSONObject(bodyStr)
                if (jsonObj.has("value")) {
                    val valArray = jsonObj.optJSONArray("value")
                    if (valArray != null && valArray.length() > 0) {
                        val targetItem = valArray.getJSONObject(0)
                        if (targetItem.has(targetCol) && !targetItem.isNull(targetCol)) {
                            // Blank text, the literal "null" or non-numeric text becomes 0. For
                            // example, " 41 " parses to 41, so the count sent is 42.
                            targetItem.optString(targetCol, "").trim().takeIf { !it.isNullOrEmpty() && !it.equals("null", ignoreCase = true) }?.toIntOrNull() ?: 0
                        } else 0
                    } else null
                } else null
            } else {
                getResp.close()
                null
            }
        } catch (e: Exception) {
            // Network and JSON errors also give null, so the cached value is used.
            e.printStackTrace()
            null
        }

        // Fall back to the locally cached item
        val currentVal = fetchedVal ?: run {
            // The lookup order is the passed item first, then extensions, then source codes, all
            // matched by id.
            var resolvedItem = item ?: model._extensions.value.find { it.id == resolvedItemId }
            if (resolvedItem == null) resolvedItem = model._sourceCodes.value.find { it.id == resolvedItemId }
            
            // Only the three Download_ columns map to cached fields. Any other column, or an item
            // that was not found, starts counting from 0.
            val localVal = when (targetCol) {
                "Download_zip" -> resolvedItem?.downloadZip
                "Download_aix" -> resolvedItem?.downloadAix
                "Download_aia" -> resolvedItem?.downloadAia
                else -> null
            }?.trim()
            
            if (!localVal.isNullOrEmpty() && !localVal.equals("null", ignoreCase = true)) {
                localVal.toIntOrNull() ?: 0
            } else 0
        }
        
        val newDownloadCount = currentVal + 1

        // POST the incremented count
        val patchUrl = AppUtils.serverUrl("https://api.store.example/?table=$tableName&col=id&val=${Uri.encode(resolvedItemId)}&token=YOUR_API_TOKEN")
        // The new count is sent as a string, keyed by the column name.
        val updateData = JSONObject().apply {
            put(targetCol, newDownloadCount.toString())
        }
        val requestBody = updateData.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val patchReq = Request.Builder()
            .url(patchUrl)
            .post(requestBody)
            .build()

        // The response is closed at once, and only its status is read after that.
        val patchResp = client.newCall(patchReq).execute().also { it.close() }
        if (patchResp.isSuccessful) {
            // The cached lists change only after the server has accepted the count, and that
            // change runs on the main dispatcher.
            scope.launch(Dispatchers.Main) {
                // Update in local list as well
                if (tableName == "extensions_data") {
                    model._extensions.value = model._extensions.value.map {
                        if (it.id == resolvedItemId) {
                            // The matching item is replaced by a copy, and an unknown column
                            // leaves it unchanged.
                            when (targetCol) {
                                "Download_zip" -> it.copy(downloadZip = newDownloadCount.toString())
                                "Download_aix" -> it.copy(downloadAix = newDownloadCount.toString())
                                "Download_aia" -> it.copy(downloadAia = newDownloadCount.toString())
                                else -> it
                            }
                        } else {
                            it
                        }
                    }
                } else {
                    model._sourceCodes.value = model._sourceCodes.value.map {
                        if (it.id == resolvedItemId) {
                            when (targetCol) {
                                "Download_zip" -> it.copy(downloadZip = newDownloadCount.toString())
                                "Download_aix" -> it.copy(downloadAix = newDownloadCount.toString())
                                "Download_aia" -> it.copy(downloadAia = newDownloadCount.toString())
                                else -> it
                            }
                        } else {
                            it
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Failures in building or sending the POST also end here without notifying anyone.
        e.printStackTrace()
    }
}
