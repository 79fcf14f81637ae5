/*
 * Reports a failed OTP send to the callback, using "Network error" when the exception has no
 * localized message.
 */
package com.calbevio.store.viewmodel

internal class PasswordResetError(private val onResult: (Boolean, String) -> Unit, private val e: Exception) {
    suspend fun execute() {
        onResult(false, "Failed to send OTP: ${e.localizedMessage ?: "Network error"}")
    }
}
