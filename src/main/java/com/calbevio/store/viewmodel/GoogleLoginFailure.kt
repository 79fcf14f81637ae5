/*
 * Passes false and the captured error text to the login result callback.
 */
package com.calbevio.store.viewmodel

class GoogleLoginFailure(
    private val onResult: (Boolean, String) -> Unit,
    private val errorMsg: String
) {

    fun execute() {
        onResult(false, errorMsg)
    }
}
