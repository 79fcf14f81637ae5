/*
 * Starts a download for a chosen option once the user is signed in; otherwise it opens the sign-in
 * dialog.
 */
package com.calbevio.store.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calbevio.store.models.DownloadOption
import com.calbevio.store.models.ExtensionItem

class DownloadOptionAction(
    private val triggerDownload: (ExtensionItem, String, Boolean, String, String, ((Int) -> Unit)?) -> Unit,
    private val item: ExtensionItem,
    private val itemTitle: String,
    private val isLoggedInState: State<Boolean>,
    private val showAuthDialogState: MutableState<Boolean>
) : (DownloadOption, ((Int) -> Unit)?) -> Unit {
    override fun invoke(opt: DownloadOption, onProg: ((Int) -> Unit)?) {
        if (!isLoggedInState.value) {
            showAuthDialogState.value = true
            // Reports -1 to the progress callback so a caller waiting on progress learns the
            // download never started.
            onProg?.invoke(-1)
            return
        }
        triggerDownload(item, itemTitle.ifEmpty { "Extension" }, opt.isAix, opt.url, opt.ext, onProg)
    }
}
