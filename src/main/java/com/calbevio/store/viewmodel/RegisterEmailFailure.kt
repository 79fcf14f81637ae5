/*
 * Reports failed registration with the given message, which must be non-null or the !! throws.
 */
package com.calbevio.store.viewmodel

internal class RegisterEmailFailure(private val onComplete: (Boolean, String) -> Unit, private val msg: String?) {
    suspend fun execute() {
        onComplete(false, msg!!)
    }
}
