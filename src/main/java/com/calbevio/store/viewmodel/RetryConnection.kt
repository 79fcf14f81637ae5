package com.calbevio.store.viewmodel

import android.content.Context

private class RetryConnection(private val viewModel: StoreViewModel, private val context: Context) {
    suspend fun execute() {
        viewModel.fetchPaymentMethods()
        viewModel.fetchData(context)
    }
}
