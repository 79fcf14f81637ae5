/*
 * Reports an unsuccessful login by passing false and the given message to the callback.
 */
package com.calbevio.store.viewmodel

class GoogleLoginError(
    private val onResult: (Boolean, String) -> Unit,
    private val error: String
) {

    fun execute() {
        onResult(false, error)
    }
}
