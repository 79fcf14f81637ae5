package com.calbevio.store.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.ui.components.ExtensionCard
import com.calbevio.store.viewmodel.StoreViewModel

/**
 * Draws one extension card. Purchase and registered-email state come from shared maps keyed by id
 * or title.
 */
internal class HomeScreenExtensionItemContent(
    private val items: List<ExtensionItem>,
    private val viewModel: StoreViewModel,
    private val isLoggedInDelegate: androidx.compose.runtime.State<Boolean>,
    private val triggerDownload: (ExtensionItem, String, Boolean, String, String, ((Int) -> Unit)?) -> Unit,
    private val ctx: android.content.Context,
    private val purchasesDelegate: androidx.compose.runtime.State<Map<String, String>>,
    private val registeredEmailsDelegate: androidx.compose.runtime.State<Map<String, String>>,
    private val userEmailDelegate: androidx.compose.runtime.State<String?>,
    private val selectedExtensionDelegate: androidx.compose.runtime.MutableState<ExtensionItem?>,
    private val showAuthDialogDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val showPaymentModalForDelegate: androidx.compose.runtime.MutableState<ExtensionItem?>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val ext = items[index]
    val extensionId = ext.id ?: ""
    val extensionName = ext.title ?: ""
    // Only an explicit true counts as free. Null is treated as not free.
    val cachedIsEffectivelyFree = ext.cachedIsEffectivelyFree == true

    // The id is tried first, then the title, so a status stored under either key is found.
    val purchaseStatus = purchasesDelegate.value[extensionId] ?: purchasesDelegate.value[extensionName]
    val isApproved = purchaseStatus?.equals("Approved", ignoreCase = true) == true
    // Any status other than "Approved" (case-insensitive) counts as pending. No status at all is
    // neither approved nor pending.
    val isPending = purchaseStatus != null && !isApproved
    val isAix = ext.category?.equals("Aix", ignoreCase = true) == true
    // The same id-then-title lookup as purchases.
    val registeredEmailForExt = registeredEmailsDelegate.value[extensionId] ?: registeredEmailsDelegate.value[extensionName]

    val onSelectExtension = remember(ext) { SelectExtensionAction(ext, selectedExtensionDelegate) }
    // Auth-dialog and payment-modal states are not in the keys. They are fixed fields of this
    // instance. The login state object is passed, not its value.
    val onPurchaseClick = remember(
        isLoggedInDelegate, cachedIsEffectivelyFree, isApproved, ext, triggerDownload, extensionName, ctx
    ) {
      DownloadClickAction(
          isFree = cachedIsEffectivelyFree,
          isApproved = isApproved,
          item = ext,
          triggerDownload = triggerDownload,
          itemTitle = extensionName,
          ctx = ctx,
          isLoggedInDelegate = isLoggedInDelegate,
          showAuthDialogDelegate = showAuthDialogDelegate,
          showPaymentModalForDelegate = showPaymentModalForDelegate
      )
    }
    val onDownloadClick = remember(isLoggedInDelegate, triggerDownload, ext, extensionName) {
      DownloadOptionAction(
          triggerDownload = triggerDownload,
          item = ext,
          itemTitle = extensionName,
          isLoggedInDelegate = isLoggedInDelegate,
          showAuthDialogDelegate = showAuthDialogDelegate
      )
    }

    // Reading isLoggedInDelegate.value here makes the card recompose when login changes.
    ExtensionCard(
        item = ext,
        isPurchased = isApproved,
        isPending = isPending,
        isLoggedIn = isLoggedInDelegate.value,
        isAix = isAix,
        registeredEmail = registeredEmailForExt,
        userEmail = userEmailDelegate.value,
        onRegisterEmail = remember(viewModel, extensionId, extensionName) { RegisterEmailAction(viewModel, extensionId, extensionName) },
        onClick = onSelectExtension,
        onButtonClick = onPurchaseClick,
        onDownloadOption = onDownloadClick
    )
  }
}
