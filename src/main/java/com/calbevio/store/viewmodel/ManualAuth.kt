/*
 * Sends a login or signup request and turns the server's JSON reply into a (success, message)
 * callback. On success it records the user through viewModel.login before reporting back. Every
 * outcome, including network and HTTP errors, reaches onResult on the main dispatcher through
 * launch on the receiver scope, so the scope must still be active.
 */
package com.calbevio.store.viewmodel

import android.content.Context
import com.calbevio.store.network.RetrofitClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException

internal suspend fun CoroutineScope.manualAuth(email: String, name: String?, isLogin: Boolean, password: String, viewModel: StoreViewModel, context: Context, onResult: (Boolean, String) -> Unit) {
    try {
        val requestBody = JsonObject().apply {
            addProperty("action", if (isLogin) "login" else "signup")
            addProperty("email", email)
            addProperty("password", password)
            // The name goes in only for signup, and only when one was given.
            if (!isLogin && name != null) addProperty("name", name)
        }
        val root = RetrofitClient.instance.authRequest(requestBody)

        if (root.isJsonObject) {
            val obj = root.asJsonObject
            // Only a "status" of exactly "success" counts as success. Any other value, or no
            // status at all, goes to the error branch.
            if (obj.has("status") && obj["status"].asString == "success") {
                // The server's email and name take priority. If they are absent, the values the
                // caller passed are used, so the name may still be null.
                val returnedEmail = if (obj.has("email")) obj["email"].asString else email
                val returnedName = if (obj.has("name")) obj["name"].asString else name
                val returnedProfile = if (obj.has("profile") && !obj["profile"].isJsonNull) obj["profile"].asString else null
                launch(Dispatchers.Main) {
                    viewModel.login(returnedEmail, returnedName, returnedProfile, context)
                    onResult(true, if (obj.has("message")) obj["message"].asString else "Success")
                }
            } else {
                val errMsg = if (obj.has("error")) obj["error"].asString else "Authentication failed"
                launch(Dispatchers.Main) { onResult(false, errMsg) }
            }
        } else {
            launch(Dispatchers.Main) { onResult(false, "Invalid response from server") }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Try to read the JSON error body from HttpException
        var errMsg = e.message ?: "Network error"
        if (e is HttpException) {
            try {
                val errorBody = e.response()?.errorBody()?.string()
                if (errorBody != null) {
                    // A non-2xx reply can still carry a JSON "error" field, and that text replaces
                    // the exception message. If the body is not a JSON object, the catch keeps the
                    // earlier message.
                    val errJson = JsonParser.parseString(errorBody).asJsonObject
                    if (errJson.has("error")) errMsg = errJson["error"].asString
                }
            } catch (ignored: Exception) {}
        }
        launch(Dispatchers.Main) { onResult(false, errMsg) }
    }
}
