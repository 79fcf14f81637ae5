/*
 * Reports failure to the callback with a message naming the email that matched no account.
 */
package com.calbevio.store.viewmodel

internal class PasswordResetNotFound(private val onResult: (Boolean, String) -> Unit, private val targetEmail: String) {
    suspend fun execute() {
        onResult(false, "No account found with email: $targetEmail")
    }
}
