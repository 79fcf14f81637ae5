/*
 * Renders one purchased-item row of a lazy list. For a given index, it takes the matching record
 * and looks up a registered email for it. It then hands the record, the email and a download
 * callback to PurchasedItemCard. The email map is read through State inside the composable, so
 * changes to that map cause the row to recompose.
 */
package com.calbevio.store.ui.modals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.calbevio.store.models.PurchaseRecord

internal class PurchasedItemContent(
    private val items: List<PurchaseRecord>,
    private val onDownloadItem: (title: String, isAix: Boolean, licenseKey: String?, downloadUrl: String?, explicitExt: String?) -> Unit,
    private val registeredEmails: State<Map<String, String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this access throws.
        val item = items[index]
        // Try itemId first, then itemName as fallback
        val email = (registeredEmails.value[item.itemId]?.takeIf { it.isNotEmpty() })
            ?: (registeredEmails.value[item.itemName]?.takeIf { it.isNotEmpty() })
        // Reuse the same callback while onDownloadItem is unchanged
        val onDownload = remember(onDownloadItem) { DownloadItemAdapter(onDownloadItem) }
        // email is null when both lookups give a missing or empty value.
        PurchasedItemCard(item, email, onDownload)
    }
}
