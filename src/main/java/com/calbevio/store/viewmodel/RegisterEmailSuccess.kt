/*
 * Reports successful registration to the completion callback with a fixed confirmation message.
 */
package com.calbevio.store.viewmodel

internal class RegisterEmailSuccess(private val onComplete: (Boolean, String) -> Unit) {
    suspend fun execute() {
        onComplete(true, "Email saved and registered successfully!")
    }
}
