package com.calbevio.store.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUtils {

    /**
     * The store server's address for [url]. All store hosts written in the code are one server; the
     * STORE_SERVER setting (e.g. http://127.0.0.1:8787), when set, takes the place of scheme and
     * host, so "https://api.example/?table=T" becomes "http://127.0.0.1:8787/?table=T".
     */
    fun serverUrl(url: String): String {
        val server = System.getenv("STORE_SERVER")?.trimEnd('/') ?: return url
        return server + "/" + url.substringAfter("://").substringAfter('/', "")
    }

    /**
     * "2024-03-15" (optionally with a time) shows as "15 Mar 2024". Text in another form is shown
     * as it is; a missing date, blank or the literal "null" gives null.
     */
    fun formatDisplayDate(raw: String?): String? {
        val value = raw?.trim()
        if (value.isNullOrEmpty() || value.equals("null", ignoreCase = true)) return null
        return try {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value.take(10)) ?: return value
            SimpleDateFormat("d MMM yyyy", Locale.US).format(date)
        } catch (e: Exception) {
            value
        }
    }

    /**
     * Google Drive share links ("…/file/d/ID/view", "…open?id=ID") become direct links that an image
     * loader or a download can read; any other link is returned trimmed, and null stays null.
     */
    fun formatDriveImageUrl(url: String?): String? {
        val u = url?.trim() ?: return null
        if (!u.contains("drive.google.com")) return u
        val id = Regex("/d/([\\w-]+)").find(u)?.groupValues?.get(1)
            ?: Regex("[?&]id=([\\w-]+)").find(u)?.groupValues?.get(1)
            ?: return u
        return "https://drive.google.com/uc?export=download&id=$id"
    }

    /**
     * True when the store server answers at all within [timeoutMs]; a transport can be up while
     * nothing behind it is reachable.
     */
    suspend fun checkRealInternetAccess(timeoutMs: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            val connection = URL(serverUrl("https://store-api.example/")).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = "HEAD"
            connection.responseCode
            connection.disconnect()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Whether the active network has a Wi-Fi, cellular, ethernet or VPN transport. */
    fun isNetworkTransportConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
