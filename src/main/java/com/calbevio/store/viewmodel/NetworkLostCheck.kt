/*
 * Marks the view model offline when the device has no network transport, or when a real internet
 * access check fails despite one.
 */
package com.calbevio.store.viewmodel

import android.content.Context

import com.calbevio.store.utils.AppUtils

internal class NetworkLostCheck(private val context: Context, private val viewModel: StoreViewModel) {
    suspend fun execute() {
        val hasTransport = AppUtils.isNetworkTransportConnected(context)
        if (!hasTransport) {
            viewModel._isOffline.value = true
            // Returning here skips the reachability check when there is no transport at all.
            return
        }

        val isOnline = AppUtils.checkRealInternetAccess(5000)
        // A passing check leaves the flag as it was; this class never clears it.
        if (!isOnline) {
            viewModel._isOffline.value = true
        }
    }
}
