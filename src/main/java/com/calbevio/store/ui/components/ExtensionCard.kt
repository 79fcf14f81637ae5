/*
 * Renders one store extension as a rounded, clickable card. The action area is one of three: a
 * Pending Approval banner, download buttons for items that are effectively free or purchased, or
 * option chips plus a Buy Now button. Badge colour, label, pricing pills and button layout all
 * come from the item's cached flags and fields, together with the isPurchased and isPending
 * arguments. Per-card state (download progress, a buy-pending marker, the typed email and a
 * registering flag) sits in remember slots and is handed to helper functions that read or update
 * it. ExtensionCardBadges fills the pricing FlowRow, and the registration block sits under the
 * action area.
 */
package com.calbevio.store.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevio.store.models.DownloadOption
import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.ui.modals.CelebrationGiftBadge

// Card for one extension: title, status badge, metadata, pricing, download options and, when
// signed in, the registered-credentials or email-registration block.
@Composable
fun ExtensionCard(
    item: ExtensionItem,
    isPurchased: Boolean,
    isPending: Boolean,
    isLoggedIn: Boolean,
    isAix: Boolean,
    registeredEmail: String?,
    userEmail: String?,
    onRegisterEmail: (email: String, callback: (success: Boolean, error: String) -> Unit) -> Unit,
    onClick: () -> Unit,
    onButtonClick: () -> Unit = {},
    onDownloadOption: (option: DownloadOption, onProgress: ((Int) -> Unit)?) -> Unit = { _, _ -> }
) {
    // Progress of this card's download (1..100), or null when none runs; keyed on the item so a
    // reused card does not show another item's download.
    val downloadProgress = remember(item.id) { mutableStateOf<Int?>(null) }
    // The coroutine scope is cancelled when this card leaves the composition. Anything the
    // download helper launches in it therefore stops with the card. It is passed to
    // onDownloadClick together with downloadProgress.
    val downloadScope = rememberCoroutineScope()
    // The three price flags are read from the item as stored and are not computed here.
    // is100PercentDiscount and isInherentlyFree choose the badge. isEffectivelyFree decides,
    // together with isPurchased, whether downloads and registration are offered.
    val is100PercentDiscount = item.cachedIs100PercentDiscount
    val isInherentlyFree = item.cachedIsInherentlyFree
    val isEffectivelyFree = item.cachedIsEffectivelyFree

    // Theme colours are read once per composition and passed down, including to
    // ExtensionCardBadges as its border, muted and highlight colours.
    val cardBackground = MaterialTheme.colorScheme.surface
    val outlineColor = MaterialTheme.colorScheme.outline
    val textColor = MaterialTheme.colorScheme.onSurface
    val variantTextColor = MaterialTheme.colorScheme.onSurfaceVariant

    // Precedence is purchased, then pending, then 100% discount, then inherently free, then paid.
    // For example, an item that is both purchased and pending gets the violet badge. The label
    // `when` below uses the same order, so colour and text stay paired. Reordering one without the
    // other would mismatch them.
    val statusBadgeColor = when {
        isPurchased -> Color(0xFF8B5CF6)
        isPending -> Color(0xFFF59E0B)
        is100PercentDiscount -> Color(0xFFEC4899)
        isInherentlyFree -> Color(0xFF10B981)
        else -> Color(0xFF3B82F6)
    }
    val statusLabelText = when {
        isPurchased -> "Purchased"
        isPending -> "Pending"
        is100PercentDiscount -> "🎁 100% FREE"
        isInherentlyFree -> "FREE"
        else -> "PAID"
    }

    // Read once and used for the branch choice, the counts in the header text and the grid rows,
    // so all of them see the same list.
    val cachedDownloadOptions = item.cachedDownloadOptions

    // clip comes before background so the fill is rounded. clickable comes after the outer 12/8 dp
    // padding, so that margin does not respond to taps, but the inner 20 dp padding does. Inner
    // clickables such as the download and Buy Now buttons consume their own taps, so onClick fires
    // only for taps elsewhere on the card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(cardBackground)
            .border(1.dp, outlineColor, RoundedCornerShape(20.dp))
            .clickable { onClick() }
            .padding(20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Sections stack top to bottom: header, metadata, pricing (only for unpaid, non-free
        // items), action area, then the optional registration block.
        Column {
            // Top header row: Title and Status Badge
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title whatever width the badges leave, and the one-line
                // ellipsis keeps the badges visible for long titles. A null title shows the
                // fallback text.
                Text(
                    text = item.title ?: "Extension",
                    color = textColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(end = 8.dp)
                )

                // Holds the optional pin badge and the status badge, 6 dp apart, at the right end
                // of the header.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The pin badge appears only when cachedPinNumber is non-null, and the value
                    // is interpolated as it is.
                    if (item.cachedPinNumber != null) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706))))
                                .padding(horizontal = 7.dp, vertical = 4.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(text = "📌 PIN #${item.cachedPinNumber}", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }

                    // The uneven corner radii (4 and 12 dp, alternating) give the status badge its
                    // tab shape. The fill is the colour chosen by the `when` above.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 12.dp, bottomEnd = 4.dp, bottomStart = 12.dp))
                            .background(statusBadgeColor)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = statusLabelText,
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Metadata block rows
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(bottom = 12.dp)
            ) {
                // Each metadata row is an emoji, a muted label and a value. The value is cut to
                // one line with an ellipsis, so long values never push the card taller.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "📅", fontSize = 12.sp)
                    Text(text = "Published on: ", color = variantTextColor, fontSize = 12.sp)
                    // A null formatted date leaves the label with an empty value next to it, and
                    // the row is still drawn.
                    Text(text = item.cachedFormattedPublishDate.orEmpty(), color = textColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "🧩", fontSize = 12.sp)
                    Text(text = "Version: ", color = variantTextColor, fontSize = 12.sp)
                    // When the item has no version, "1.0" is shown. This is display text only and
                    // is not written back to the item.
                    Text(text = item.version ?: "1.0", color = textColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "⚙️", fontSize = 12.sp)
                    // This row has no label. When platforms is null, the fixed builder list is
                    // shown instead.
                    Text(text = item.platforms ?: "kodular , MIT App Inventor , any Builder", color = textColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "🕒", fontSize = 12.sp)
                    Text(text = "Last Update on: ", color = variantTextColor, fontSize = 12.sp)
                    Text(text = item.cachedFormattedUpdateDate.orEmpty(), color = textColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // Pricing info display
            if (!isInherentlyFree && !isPurchased) {
                // The condition tests isInherentlyFree, not isEffectivelyFree. A 100% discounted
                // item therefore still reaches this row and shows the gift badge, and a pending
                // item still shows its prices.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                ) {
                    // Arguments are positional and interleave colours with prices: outlineColor is
                    // the border, and the Rs values come before origUsdDisplay. Reordering the
                    // parameter list without updating this call would silently swap values of the
                    // same type.
                    ExtensionCardBadges(
                        is100PercentDiscount,
                        item.cachedDiscountPercentage,
                        item.cachedDiscountedPriceUsd,
                        outlineColor,
                        item.cachedDiscountedPriceRs,
                        item.origRsDisplay,
                        item.origUsdDisplay,
                        variantTextColor,
                        textColor
                    )
                }
            }

            // Action block
            if (isPending) {
                // isPending is tested before the free or purchased case. The status badge instead
                // tests isPurchased first, so an item with both flags shows the Purchased badge
                // above this banner.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706))))
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "⏳", fontSize = 14.sp)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "Pending Approval",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } else if (isEffectivelyFree || isPurchased) {
                // The layout depends on the option count. Zero options show a placeholder, one
                // gets a full-width button, and two or more go into a two-column grid.
                // An empty option list still takes the free or purchased path, so the user sees a
                // message instead of a Buy button.
                if (cachedDownloadOptions.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(outlineColor.copy(alpha = 0.2f))
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No Download Available",
                            color = variantTextColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                } else if (cachedDownloadOptions.size == 1) {
                    // With one option, the whole width is a single button, and its colour and
                    // label reflect the purchase state.
                    val option = cachedDownloadOptions.first()
                    // A 100% discount replaces the option's own gradient with a fixed green one.
                    // Every other case uses the option's colorStart and colorEnd.
                    val buttonBrush = if (is100PercentDiscount) {
                        Brush.linearGradient(listOf(Color(0xFF10B981), Color(0xFF047857)))
                    } else {
                        Brush.linearGradient(listOf(Color(option.colorStart), Color(option.colorEnd)))
                    }
                    // The label order is purchased, then 100% discount, then plain. An inherently
                    // free item that is not purchased gets the plain form. For example, a
                    // shortLabel of "AIX" on a purchased item reads "Download Purchased (AIX)".
                    val buttonLabel = when {
                        isPurchased -> "Download Purchased (${option.shortLabel})"
                        is100PercentDiscount -> "Download Free Gift (${option.shortLabel})"
                        else -> "Download ${option.shortLabel}"
                    }

                    // downloadProgress.value is read inside the click lambda, so the first
                    // argument reflects whether a download is running at tap time, not at
                    // composition time.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(buttonBrush)
                            .clickable { onDownloadClick(downloadProgress.value != null, onDownloadOption, option, downloadProgress, downloadScope) }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = if (is100PercentDiscount) "🎁" else "📥", fontSize = 14.sp)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = buttonLabel,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                } else {
                    // List of download options in 2-column grid
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The header text counts the options and follows the same purchased, then
                        // 100%, then plain order as the single-button label.
                        Row(
                            modifier = Modifier.padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = if (is100PercentDiscount) "🎁" else "⚡", fontSize = 11.sp)
                            Text(
                                text = when {
                                    isPurchased -> "Unlocked Downloads (${cachedDownloadOptions.size}):"
                                    is100PercentDiscount -> "100% Free Downloads (${cachedDownloadOptions.size}):"
                                    else -> "Available Downloads (${cachedDownloadOptions.size}):"
                                },
                                color = variantTextColor,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // chunked(2) splits the options into rows of at most two, with
                            // weight(1f) on each button so a pair shares the width equally. For
                            // example, five options give rows of 2, 2 and 1.
                            cachedDownloadOptions.chunked(2).forEach { rowOptions ->
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    rowOptions.forEach { option ->
                                        val optBrush = Brush.linearGradient(listOf(Color(option.colorStart), Color(option.colorEnd)))

                                        // Grid buttons always use the option's own gradient, even
                                        // for a 100% discount. Only the emoji changes in that
                                        // case, unlike the single-button layout.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(optBrush)
                                                .clickable { onDownloadClick(downloadProgress.value != null, onDownloadOption, option, downloadProgress, downloadScope) }
                                                .padding(vertical = 10.dp, horizontal = 6.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Row(
                                                horizontalArrangement = Arrangement.Center,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Text(text = if (is100PercentDiscount) "🎁" else "📥", fontSize = 12.sp)
                                                Spacer(modifier = Modifier.width(4.dp))
                                                Text(
                                                    text = option.shortLabel,
                                                    color = Color.White,
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    maxLines = 1
                                                )
                                            }
                                        }
                                    }
                                    // Add trailing spacer if there's an odd number of elements
                                    if (rowOptions.size == 1 && cachedDownloadOptions.size > 2) {
                                        // A one-option row only occurs for an odd count of three
                                        // or more. For example, three options give rows of 2 and
                                        // 1. The weighted spacer takes the other half, so the last
                                        // button is as wide as those above it.
                                        Spacer(modifier = Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }
                // The value is copied into a local so the null check smart-casts it to Int. It is
                // shown under whichever download layout was chosen. For example, 45 draws the bar
                // at 0.45 with "Downloading… 45%". At 100 or more the text switches to the
                // complete message, and the bar stays visible because nothing here resets the
                // state.
                val progress = downloadProgress.value
                if (progress != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF10B981),
                        trackColor = outlineColor.copy(alpha = 0.3f)
                    )
                    Text(
                        text = if (progress >= 100) "✅ Download complete" else "Downloading… $progress%",
                        color = variantTextColor,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            } else {
                // Unlike the other state slots, this remember has no key, so it is not reset when
                // item.id changes. Because it sits inside this branch, it is dropped and recreated
                // whenever the card leaves and re-enters the unpaid branch.
                val isBuyPending = remember { mutableStateOf<String?>(null) }
                // This is a separate scope from downloadScope. It and isBuyPending go only to
                // downloadOptionsContent.
                val scope = rememberCoroutineScope()

                // Unpaid items can still list their download options, here as a wrapping FlowRow
                // above the Buy Now button, and only when the list is non-empty.
                if (cachedDownloadOptions.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                    ) {
                        downloadOptionsContent(variantTextColor, cachedDownloadOptions, onDownloadOption, scope, isBuyPending)
                    }
                }

                // Buy Now is always shown in this branch, whether or not options exist. Its tap
                // goes through invokeAction with onButtonClick, which is a no-op unless the caller
                // supplies one.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Brush.linearGradient(listOf(Color(0xFF3B82F6), Color(0xFF2563EB))))
                        .clickable { invokeAction(onButtonClick) }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Buy Now",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Registration block display logic
            if (isLoggedIn && isAix && (isEffectivelyFree || isPurchased)) {
                // The block needs login, isAix and downloadability. isPending is not part of this
                // test, so a pending item that is effectively free still shows this block under
                // the pending banner.
                Spacer(modifier = Modifier.height(15.dp))

                // Both values are read here and captured by the copy and save handlers below. They
                // come from composition locals, so they are only available during composition.
                val clipboardManager = LocalClipboardManager.current
                val context = LocalContext.current

                // Any non-null registeredEmail selects the read-only credentials view. Only null
                // shows the email entry form.
                if (registeredEmail != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0x1A10B981))
                            .border(1.dp, Color(0xFF10B981), RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column {
                            Text(
                                text = "✅ Registered Credentials:",
                                color = Color(0xFF10B981),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                Text(text = "Email: ", color = variantTextColor, fontSize = 13.sp)
                                // weight(1f) pushes the copy button to the row's end. The email
                                // has no maxLines, so a long address wraps instead of being cut.
                                Text(text = registeredEmail, color = textColor, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                IconButton(
                                    onClick = { copyEmail(clipboardManager, registeredEmail, context) },
                                    modifier = Modifier.size(24.dp)
                                ) {
                                    Icon(Icons.Default.ContentCopy, contentDescription = "Copy email", modifier = Modifier.size(16.dp), tint = Color(0xFF10B981))
                                }
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                Text(text = "Item ID: ", color = variantTextColor, fontSize = 13.sp)
                                // A null id is displayed as empty text, while copyId receives the
                                // whole item, not this displayed string.
                                Text(text = item.id ?: "", color = textColor, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                IconButton(
                                    onClick = { copyId(clipboardManager, item, context) },
                                    modifier = Modifier.size(24.dp)
                                ) {
                                    Icon(Icons.Default.ContentCopy, contentDescription = "Copy ID", modifier = Modifier.size(16.dp), tint = Color(0xFF10B981))
                                }
                            }
                        }
                    }
                } else {
                    // Keyed on both item.id and userEmail, so a change to either replaces the
                    // typed text with userEmail, or an empty string when it is null. Unsaved edits
                    // are lost at that point.
                    val emailInput = remember(item.id, userEmail) { mutableStateOf(userEmail ?: "") }
                    // Keyed only on item.id. The text field and the Save button are both disabled
                    // while isSaving reports this state as saving.
                    val registeringState = remember(item.id) { mutableStateOf(false) }

                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = "Register the email you use for MIT, Kodular, Niotron & AnyBuilder:",
                            color = variantTextColor,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 6.dp)
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = emailValue(emailInput),
                                onValueChange = { onEmailChanged(emailInput, it) },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(46.dp),
                                enabled = !isSaving(registeringState),
                                textStyle = androidx.compose.ui.text.TextStyle(color = textColor, fontSize = 13.sp),
                                placeholder = { emailHint(variantTextColor) },
                                singleLine = true,
                                shape = RoundedCornerShape(8.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = Color(0x26808080),
                                    unfocusedContainerColor = Color(0x26808080),
                                    focusedBorderColor = Color(0xFF3B82F6),
                                    unfocusedBorderColor = outlineColor
                                )
                            )

                            // onSaveClick receives the caller's onRegisterEmail along with both
                            // state holders. This is the only place the card reaches
                            // onRegisterEmail.
                            Button(
                                onClick = { onSaveClick(context, onRegisterEmail, emailInput, registeringState) },
                                modifier = Modifier.height(46.dp),
                                enabled = !isSaving(registeringState),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6))
                            ) {
                                saveButtonLabel(registeringState)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Part of the extension card's badge and label layout: it shows the gift badge,
// the discount badge, and the title and price rows inside the FlowRow content.
@Composable
private fun FlowRowScope.ExtensionCardBadges(
    showGift: Boolean,
    discount: Double?,
    discountedPriceUsd: String?,
    borderColor: Color,
    discountedPriceRs: String?,
    originalPriceRs: String?,
    originalPriceUsd: String,
    mutedColor: Color,
    highlightColor: Color,
) {
    // The gift badge and the percentage badge are exclusive, and showGift wins when both apply.
    if (showGift) {
        CelebrationGiftBadge(Modifier, false)
    } else if (discount != null) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(7.dp))
                .background(Brush.linearGradient(listOf(Color(0xFFEF4444), Color(0xFFDC2626))))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // toInt truncates the percentage. For example, 33.7 shows as "33% OFF".
            Text("🔥 ${discount.toInt()}% OFF", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
        }
    }
    // Both discountedPriceUsd and discount are needed for the struck-price rows. A discount with a
    // null discountedPriceUsd, or a discountedPriceUsd with no discount, falls to the else branch,
    // where originalPriceUsd becomes the plain green headline pill.
    if (discountedPriceUsd != null && discount != null) {
        // A single pill pairs the discounted USD price in green with the struck original. softWrap
        // false and one line keep each pill whole, so the FlowRow moves it to the next line
        // instead of breaking it.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .border(1.dp, borderColor.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(discountedPriceUsd, color = Color(0xFF10B981), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
            Text(originalPriceUsd, color = mutedColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.LineThrough, softWrap = false, maxLines = 1)
        }
        // The rupee pill needs both values. If either is null, only the USD pill shows.
        if (discountedPriceRs != null && originalPriceRs != null) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .border(1.dp, borderColor.copy(alpha = 0.4f), RoundedCornerShape(9.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(discountedPriceRs, color = highlightColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                Text(originalPriceRs, color = mutedColor, fontSize = 11.sp, fontWeight = FontWeight.Normal, textDecoration = TextDecoration.LineThrough, softWrap = false, maxLines = 1)
            }
        }
    } else {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF10B981), Color(0xFF059669))))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // originalPriceUsd is a non-null String, so this headline pill is drawn whenever the
            // discounted branch is not taken.
            Text(originalPriceUsd, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
        }
        // In this branch discountedPriceRs is never shown, and originalPriceRs appears unstruck in
        // highlightColor. The same value is struck through only in the discounted branch.
        if (originalPriceRs != null) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(1.dp, borderColor.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(originalPriceRs, color = highlightColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            }
        }
    }
}
