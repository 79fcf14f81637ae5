/*
 * Renders one extension row of a lazy list. It fetches the item by index and derives its purchase,
 * pending, category and registered-email state from the shared State maps. It then passes these
 * values and three remembered click handlers to ExtensionCard. Purchase and registered-email
 * lookups try the extension id first and fall back to its title. The auth-dialog, payment-modal
 * and selection MutableStates are not read here; they are only handed to the action objects.
 */
package com.calbevio.store.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.ui.components.ExtensionCard
import com.calbevio.store.viewmodel.StoreViewModel

internal class HomeScreenExtensionItemContent(
    private val items: List<ExtensionItem>,
    private val viewModel: StoreViewModel,
    private val isLoggedInState: androidx.compose.runtime.State<Boolean>,
    private val triggerDownload: (ExtensionItem, String, Boolean, String, String, ((Int) -> Unit)?) -> Unit,
    private val ctx: android.content.Context,
    private val purchasesState: androidx.compose.runtime.State<Map<String, String>>,
    private val registeredEmailsState: androidx.compose.runtime.State<Map<String, String>>,
    private val userEmailState: androidx.compose.runtime.State<String?>,
    private val selectedExtensionState: androidx.compose.runtime.MutableState<ExtensionItem?>,
    private val showAuthDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val showPaymentModalForState: androidx.compose.runtime.MutableState<ExtensionItem?>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val ext = items[index]
    val extensionId = ext.id ?: ""
    val extensionName = ext.title ?: ""
    // Only an explicit true counts as free; a null flag is treated the same as false.
    val cachedIsEffectivelyFree = ext.cachedIsEffectivelyFree == true

    // The id key wins over the title key. For example, if only the title maps to "Pending",
    // purchaseStatus is "Pending".
    val purchaseStatus = purchasesState.value[extensionId] ?: purchasesState.value[extensionName]
    val isApproved = purchaseStatus?.equals("Approved", ignoreCase = true) == true
    // Any recorded status other than "Approved" (case-insensitive) counts as pending, including
    // unknown values. No entry at all means neither purchased nor pending.
    val isPending = purchaseStatus != null && !isApproved
    val isAix = ext.category?.equals("Aix", ignoreCase = true) == true
    val registeredEmailForExt = registeredEmailsState.value[extensionId] ?: registeredEmailsState.value[extensionName]

    // The selection handler is rebuilt only when the item itself changes.
    val onSelectExtension = remember(ext) { SelectExtensionAction(ext, selectedExtensionState) }
    // isApproved and the free flag are keys, so an approval produces a new handler that carries
    // the updated values. The dialog and modal states are not keys, so the first instances
    // captured are reused until another key changes.
    val onPurchaseClick = remember(
        isLoggedInState, cachedIsEffectivelyFree, isApproved, ext, triggerDownload, extensionName, ctx
    ) {
      DownloadClickAction(
          isFree = cachedIsEffectivelyFree,
          isApproved = isApproved,
          item = ext,
          triggerDownload = triggerDownload,
          itemTitle = extensionName,
          ctx = ctx,
          isLoggedInState = isLoggedInState,
          showAuthDialogState = showAuthDialogState,
          showPaymentModalForState = showPaymentModalForState
      )
    }
    // Unlike the purchase handler, this one does not depend on price or approval, so only login
    // state, the callback and the item rebuild it.
    val onDownloadClick = remember(isLoggedInState, triggerDownload, ext, extensionName) {
      DownloadOptionAction(
          triggerDownload = triggerDownload,
          item = ext,
          itemTitle = extensionName,
          isLoggedInState = isLoggedInState,
          showAuthDialogState = showAuthDialogState
      )
    }

    // Reading isLoggedInState.value here makes the card recompose when login changes.
    ExtensionCard(
        item = ext,
        isPurchased = isApproved,
        isPending = isPending,
        isLoggedIn = isLoggedInState.value,
        isAix = isAix,
        registeredEmail = registeredEmailForExt,
        userEmail = userEmailState.value,
        onRegisterEmail = remember(viewModel, extensionId, extensionName) { RegisterEmailAction(viewModel, extensionId, extensionName) },
        onClick = onSelectExtension,
        onButtonClick = onPurchaseClick,
        onDownloadOption = onDownloadClick
    )
  }
}
