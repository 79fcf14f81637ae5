/*
 * Clears the view model's offline flag only when a real internet access check succeeds; a failed
 * check leaves the flag unchanged.
 */
package com.calbevio.store.viewmodel

import com.calbevio.store.utils.AppUtils

internal class NetworkAvailableCheck(private val viewModel: StoreViewModel) {
    suspend fun execute() {
        val isActuallyReachable = AppUtils.checkRealInternetAccess(5000)
        if (isActuallyReachable) {
            viewModel._isOffline.value = false
        }
    }
}
