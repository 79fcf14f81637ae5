/*
 * Loads store data saved on the device, or the bundled initial data if that file is missing or
 * empty, and parses it on a background dispatcher. Then it calls fetchData, even if the local load
 * failed.
 */
package com.calbevio.store.viewmodel

import android.content.Context
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun StoreViewModel.loadCachedData(context: Context) {
    try {
        val file = File(context.filesDir, "cached_store_data.json")
        val jsonString = if (file.exists() && file.length() > 0) {
            file.readText()
        } else {
            try { context.assets.open("initial_data.json").bufferedReader().use { it.readText() } } catch (e: Exception) { null }
        }

        if (!jsonString.isNullOrBlank()) {
            val root = JsonParser.parseString(jsonString)
            withContext(Dispatchers.Default) {
                parseStoreData(root)
            }
            // The loading flag is cleared only once cached or bundled data has been parsed. If
            // both sources are absent or blank, it is left as it was.
            _isLoading.value = false
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    fetchData(context)
}
