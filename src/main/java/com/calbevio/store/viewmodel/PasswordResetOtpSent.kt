/*
 * Reports success to the callback and puts the generated OTP itself into the message text.
 */
package com.calbevio.store.viewmodel

internal class PasswordResetOtpSent(private val onResult: (Boolean, String) -> Unit, private val otp: String) {
    suspend fun execute() {
        onResult(true, "OTP generated! Verification Code: $otp")
    }
}
