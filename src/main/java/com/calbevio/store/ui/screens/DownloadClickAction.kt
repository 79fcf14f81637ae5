/*
 * Decides what a download click does, in a fixed order: ask for sign-in, open the payment modal,
 * or start a download from the item's first cached option. It acts only by writing Compose state
 * or calling the injected download function.
 */
package com.calbevio.store.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calbevio.store.models.ExtensionItem

class DownloadClickAction(
    private val isFree: Boolean,
    private val isApproved: Boolean,
    private val item: ExtensionItem,
    private val triggerDownload: (ExtensionItem, String, Boolean, String, String, ((Int) -> Unit)?) -> Unit,
    private val itemTitle: String,
    private val ctx: Context,
    private val isLoggedInState: State<Boolean>,
    private val showAuthDialogState: MutableState<Boolean>,
    private val showPaymentModalForState: MutableState<ExtensionItem?>
) : () -> Unit {
    override fun invoke() {
        if (!isLoggedInState.value) {
            showAuthDialogState.value = true
            return
        }
        // Free or approved items skip payment; for example isFree=false and isApproved=true goes
        // straight to the download.
        if (!isFree && !isApproved) {
            showPaymentModalForState.value = item
            return
        }
        // Only the first cached option is used, and no progress callback is passed; an empty list
        // shows the toast.
        val opt = item.cachedDownloadOptions.firstOrNull()
        if (opt != null) {
            triggerDownload(
                item,
                itemTitle.ifEmpty { "Extension" },
                opt.isAix,
                opt.url,
                opt.ext,
                null
            )
        } else {
            Toast.makeText(ctx, "No download link available", Toast.LENGTH_SHORT).show()
        }
    }
}
