/*
 * Applies a successful Google login to the view model first, then calls the callback with true and
 * a message naming the email.
 */
package com.calbevio.store.viewmodel

import android.content.Context

class GoogleLoginSuccess(
    private val model: StoreViewModel,
    private val email: String,
    private val returnedName: String,
    private val returnedProfile: String?,
    private val context: Context,
    private val onResult: (Boolean, String) -> Unit
) {

    fun execute() {
        model.login(
            email,
            returnedName,
            returnedProfile,
            context
        )
        onResult(true, "Logged in as $email")
    }
}
