/*
 * Holds a JSON root and hands it to the view model's parseAndApplyData only when execute is
 * called.
 */
package com.calbevio.store.viewmodel

import com.google.gson.JsonElement

class ApplyStoreData(
    private val model: StoreViewModel,
    private val root: JsonElement
) {

    fun execute() {
        model.parseAndApplyData(root)
    }
}
