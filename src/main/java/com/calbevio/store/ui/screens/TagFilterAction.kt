/*
 * Applies a tag as the store filter when clicked; a tag without a type does nothing.
 */
package com.calbevio.store.ui.screens

import com.calbevio.store.models.TagItem
import com.calbevio.store.viewmodel.StoreViewModel

class TagFilterAction(
    private val tag: TagItem,
    private val viewModel: StoreViewModel
) : () -> Unit {
    override fun invoke() {
        tag.tagType?.let { viewModel.setFilter(it) }
    }
}
