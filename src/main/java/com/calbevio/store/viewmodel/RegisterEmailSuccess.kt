package com.calbevio.store.viewmodel

private class RegisterEmailSuccess(private val onComplete: (Boolean, String) -> Unit) {
    suspend fun execute() {
        onComplete(true, "Email saved and registered successfully!")
    }
}
