/*
 * Sends a Google credential to the auth endpoint and turns the reply into one of four outcome
 * objects: success, error, invalid response or failure. The request and parsing run in the
 * caller's coroutine. Each outcome is launched on the Main dispatcher of the given scope, so the
 * view model update and callback happen on the UI thread.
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

class GoogleLoginRequest(
    private val fallbackName: String,
    private val credential: String,
    private val model: StoreViewModel,
    private val context: Context,
    private val onResult: (Boolean, String) -> Unit
) {

    /**
     * Must be called from a coroutine; scope is used only to move each outcome onto the main
     * thread.
     */
    suspend fun execute(scope: CoroutineScope) {
        try {
            val body = JsonObject().apply {
                addProperty("action", "google_login")
                addProperty("credential", credential)
            }
            val response = RetrofitClient.instance.authRequest(body)
            
            if (response.isJsonObject) {
                val json = response.asJsonObject
                // Success requires status equal to "success". The email field is then read without
                // a guard, so a missing email throws and is reported through the catch as a
                // failure.
                if (json.has("status") && json.get("status").asString == "success") {
                    val email = json.get("email").asString
                    // The server's name is used unless it is absent or JSON null, in which case
                    // fallbackName is passed on.
                    val name = if (json.has("name") && !json.get("name").isJsonNull) json.get("name").asString else fallbackName
                    // profile is preferred over picture; if neither is present, null is passed to
                    // the view model.
                    val profile = if (json.has("profile") && !json.get("profile").isJsonNull) json.get("profile").asString
                                  else if (json.has("picture") && !json.get("picture").isJsonNull) json.get("picture").asString
                                  else null
                    scope.launch(Dispatchers.Main) {
                        GoogleLoginSuccess(model, email, name, profile, context, onResult).execute()
                    }
                } else {
                    val errorMsg = if (json.has("error")) json.get("error").asString else "Google login failed"
                    scope.launch(Dispatchers.Main) {
                        GoogleLoginError(onResult, errorMsg).execute()
                    }
                }
            } else {
                scope.launch(Dispatchers.Main) {
                    GoogleLoginInvalidResponse(onResult).execute()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            var errorMsg = e.message ?: "Network error"
            // For HTTP errors, an "error" field in a JSON error body replaces the exception
            // message; if the body is not valid JSON, the original message is kept.
            if (e is HttpException) {
                try {
                    val errBody = e.response()?.errorBody()?.string()
                    if (errBody != null) {
                        val jsonObj = JsonParser.parseString(errBody).asJsonObject
                        if (jsonObj.has("error")) {
                            errorMsg = jsonObj.get("error").asString
                        }
                    }
                } catch (ex: Exception) {
                    // ignore parse error
                }
            }
            scope.launch(Dispatchers.Main) {
                GoogleLoginFailure(onResult, errorMsg).execute()
            }
        }
    }
}
