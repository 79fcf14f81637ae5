/*
 * Reports a failed OTP check through the given result callback.
 */
package com.calbevio.store.viewmodel

fun notifyInvalidOtp(onResult: (Boolean, String) -> Unit) {
    onResult(false, "Invalid OTP code. Please check the code.")
}
