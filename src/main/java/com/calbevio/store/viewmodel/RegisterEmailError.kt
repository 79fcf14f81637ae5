/*
 * Reports failure to the completion callback with the exception's message, or "Failed to connect"
 * when that is null.
 */
package com.calbevio.store.viewmodel

internal class RegisterEmailError(private val onComplete: (Boolean, String) -> Unit, private val e: Exception) {
    suspend fun execute() {
        val msg = e.message ?: "Failed to connect"
        onComplete(false, msg)
    }
}
