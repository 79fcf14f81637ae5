/*
 * Tells the login callback that the server reply was not a JSON object.
 */
package com.calbevio.store.viewmodel

class GoogleLoginInvalidResponse(
    private val onResult: (Boolean, String) -> Unit
) {

    fun execute() {
        onResult(false, "Invalid response from server")
    }
}
