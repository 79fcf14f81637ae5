/*
 * Reports a successful profile update through the given completion callback.
 */
package com.calbevio.store.viewmodel

fun notifyProfileUpdated(onComplete: (Boolean, String) -> Unit) {
    onComplete(true, "Profile updated successfully!")
}
