/*
 * Forwards an email registration for one item to the view model. It sends "Extension" for an empty
 * title and passes the callback through unchanged.
 */
package com.calbevio.store.ui.screens

import com.calbevio.store.viewmodel.StoreViewModel

class RegisterEmailAction(
    private val viewModel: StoreViewModel,
    private val itemId: String,
    private val itemTitle: String
) : (String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(emailToReg: String, callback: (Boolean, String) -> Unit) {
        viewModel.registerEmail(itemId, itemTitle.ifEmpty { "Extension" }, emailToReg, callback)
    }
}
