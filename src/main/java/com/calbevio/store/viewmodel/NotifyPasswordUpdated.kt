/*
 * Reports a successful password update through the callback and asks for a fresh login.
 */
package com.calbevio.store.viewmodel

fun notifyPasswordUpdated(onResult: (Boolean, String) -> Unit) {
    onResult(true, "Password updated successfully! Please login with your new password.")
}
