/*
 * Checks a one-time code against a user's row in a remote table and, if it matches, sends a new
 * password while clearing the stored code. The function suspends on a CoroutineScope, but its
 * network calls block the calling thread, and every outcome reaches onResult through a coroutine
 * launched on the main dispatcher. No match, a non-2xx write or any exception each report false
 * with a message.
 */
package com.calbevio.store.viewmodel

import com.calbevio.store.utils.AppUtils
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal suspend fun CoroutineScope.verifyOtpAndResetPassword(
    email: String,
    otpInput: String,
    newPassword: String,
    onResult: (Boolean, String) -> Unit
) {
    try {
        val client = OkHttpClient()
        val safeEmail = email.trim()
        val safeOtp = otpInput.trim()

        val getUrl =
            AppUtils.serverUrl("https://calbevio-api.example/?table=Login_User&col=email&val=${Uri.encode(safeEmail)}&token=YOUR_API_TOKEN")
        val getResponse = client.newCall(Request.Builder().url(getUrl).get().build()).execute()
        // A null body becomes an empty string, which skips parsing and ends as "Invalid OTP".
        val jsonString = getResponse.body?.string() ?: ""

        var validOtp = false

        if (jsonString.isNotEmpty()) {
            // Rows come either as a bare array or wrapped under "value"
            val rootArray: JSONArray? = try {
                // The first token decides the shape; any other top-level value yields null, so
                // nothing can match.
                when (val parsed = JSONTokener(jsonString).nextValue()) {
                    is JSONArray -> parsed
                    is JSONObject -> parsed.optJSONArray("value")
                    else -> null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (rootArray != null) {
                for (i in 0 until rootArray.length()) {
                    val row = rootArray.optJSONArray(i) ?: continue
                    // Index 4 is read below, so a row of length 4 (indices 0 to 3) is skipped.
                    if (row.length() <= 4) continue

                    val rowEmail = row.optString(2)
                    val rowOtp = row.optString(4)

                    // Email matches case-insensitively, the code only exactly; an empty stored
                    // code never matches, even a blank entry.
                    if (rowEmail.equals(safeEmail, ignoreCase = true) &&
                        rowOtp.isNotEmpty() && rowOtp == safeOtp
                    ) {
                        validOtp = true
                        break
                    }
                }
            }
        }

        if (!validOtp) {
            launch(Dispatchers.Main) { onResult(false, "Invalid OTP") }
            // Returning here keeps the password write from running after a failed check.
            return
        }

        val putUrl =
            AppUtils.serverUrl("https://calbevio-api.example/?table=Login_User&col=email&val=${Uri.encode(safeEmail)}&token=YOUR_API_TOKEN")
        val payload = JSONObject().apply {
            put("password", newPassword.trim())
            put("otp", "") // reset OTP after success
        }

        val putCode = client.newCall(
            Request.Builder()
                .url(putUrl)
                .post(payload.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                .build()
        ).execute().use { it.code }

        launch(Dispatchers.Main) {
            if (putCode in 200..299) onResult(true, "Password reset successful") else onResult(false, "Server returned HTTP $putCode")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // A null exception message falls back to a generic text.
        launch(Dispatchers.Main) { onResult(false, e.message ?: "Unknown error") }
    }
}
