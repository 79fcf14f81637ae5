/*
 * Marks one item as the selected extension by writing it into shared Compose state, which replaces
 * any earlier selection.
 */
package com.calbevio.store.ui.screens

import androidx.compose.runtime.MutableState
import com.calbevio.store.models.ExtensionItem

class SelectExtensionAction(
    private val item: ExtensionItem,
    private val selectedExtensionState: MutableState<ExtensionItem?>
) : () -> Unit {
    override fun invoke() {
        selectedExtensionState.value = item
    }
}
