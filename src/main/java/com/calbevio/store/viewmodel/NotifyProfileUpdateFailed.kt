/*
 * Reports a failed profile update, with the exception message or "Unknown error".
 */
package com.calbevio.store.viewmodel

fun notifyProfileUpdateFailed(onComplete: (Boolean, String) -> Unit, e: Exception) {
    onComplete(false, "Update failed: ${e.localizedMessage ?: "Unknown error"}")
}
