/*
 * Retries loading by having the view model fetch payment methods first and then the data for the
 * given context.
 */
package com.calbevio.store.viewmodel

import android.content.Context

internal class RetryConnection(private val viewModel: StoreViewModel, private val context: Context) {
    suspend fun execute() {
        viewModel.fetchPaymentMethods()
        viewModel.fetchData(context)
    }
}
