/*
 * Forwards a login check to the store view model, passing along the caller's Android context.
 */
package com.calbevio.store

import android.content.Context
import com.calbevio.store.viewmodel.StoreViewModel

fun runCheckLogin(viewModel: StoreViewModel, context: Context) {
    viewModel.checkLogin(context)
}
