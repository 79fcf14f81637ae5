/*
 * Reports a failed password update, with the exception message or "Network error".
 */
package com.calbevio.store.viewmodel

fun notifyPasswordUpdateFailed(onResult: (Boolean, String) -> Unit, e: Exception) {
    onResult(false, "Password update failed: ${e.localizedMessage ?: "Network error"}")
}
