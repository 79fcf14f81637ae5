/*
 * Renders the store catalog from the view model's flows or, when an item is selected, that item's
 * detail page instead. HomeScreen collects the filtered lists, tags, slides and update info, and
 * builds one card renderer that both views share. It then either returns early into
 * ExtensionDetails or builds a LazyColumn holding a slider, a tag row, a loading spinner and two
 * sectioned card groups. Selection lives in selectedExtensionState, which the caller owns; slider
 * taps and the back paths write to it, and that write switches the view on the next recomposition.
 */
package com.calbevio.store.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.ui.components.TopBannerSlider
import com.calbevio.store.utils.AppUtils
import com.calbevio.store.viewmodel.StoreViewModel

/**
 * The catalog: banner slider, tag chips, then the extension and source-code cards in one lazy list;
 * the item SelectExtensionAction picked replaces it with its details.
 */
@Composable
fun HomeScreen(
    viewModel: StoreViewModel,
    isLoggedInState: State<Boolean>,
    triggerDownload: (ExtensionItem, String, Boolean, String, String, ((Int) -> Unit)?) -> Unit,
    selectedExtensionState: MutableState<ExtensionItem?>,
    showAuthDialogState: MutableState<Boolean>,
    showPaymentModalForState: MutableState<ExtensionItem?>,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    val extensions by viewModel.filteredExtensions.collectAsState()
    val sourceCodes by viewModel.filteredSourceCodes.collectAsState()
    val tags by viewModel.tags.collectAsState()
    val sliderItems by viewModel.sliderItems.collectAsState()
    val updateInfo by viewModel.appUpdateInfo.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // These four are kept as State objects, not unwrapped with by, and are handed on to the card
    // and tag content; HomeScreen never reads their values itself.
    val purchasesState = viewModel.purchases.collectAsState()
    val registeredEmailsState = viewModel.registeredEmails.collectAsState()
    val userEmailState = viewModel.userEmail.collectAsState()
    val currentFilterState = viewModel.currentFilter.collectAsState()
    val textMuted = MaterialTheme.colorScheme.onSurfaceVariant

    // The list view and the detail view both build cards through this, so a card behaves the same
    // in each; the index a card receives is a position in the items given here.
    fun cardContent(items: List<ExtensionItem>) = HomeScreenExtensionItemContent(
        items, viewModel, isLoggedInState, triggerDownload, ctx, purchasesState, registeredEmailsState,
        userEmailState, selectedExtensionState, showAuthDialogState, showPaymentModalForState
    )

    val selected = selectedExtensionState.value
    // While an item is selected, the early return below skips the catalog entirely.
    if (selected != null) {
        // System back clears the selection, as the in-page back row does, which brings the catalog
        // back.
        BackHandler { selectedExtensionState.value = null }
        // The card is drawn from the current list so its purchase state stays live.
        val current = (viewModel.extensions.value + viewModel.sourceCodes.value).firstOrNull { it.id == selected.id } ?: selected
        // The card gets a one-element list, so ExtensionDetails draws it at index 0.
        ExtensionDetails(current, cardContent(listOf(current)), textMuted, modifier) { selectedExtensionState.value = null }
        return
    }

    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // A delegated property can't be smart cast, so the update info is copied into a local and
        // every slider setting is read from it.
        val info = updateInfo
        // The slider shows whenever there are slides, unless sliderLayoutShowHide is "false" after
        // trimming, in any case; a null info or a missing field keeps it shown.
        if (sliderItems.isNotEmpty() && info?.sliderLayoutShowHide?.trim()?.equals("false", ignoreCase = true) != true) {
            item(key = "slider", contentType = "slider") {
                // pinSlideTimer is in seconds: " 5 " gives 5000 ms, and missing or non-numeric
                // text gives 3000 ms. A tap matches sliderItemId, trimmed and in any case, against
                // the unfiltered lists; with no match, nothing happens.
                TopBannerSlider(
                    items = sliderItems,
                    pinSlideTimer = (info?.pinSlideTimer?.trim()?.toLongOrNull() ?: 3L) * 1000L,
                    animationType = info?.slideAnimationType ?: "slide",
                    onItemClick = { slide ->
                        val target = (viewModel.extensions.value + viewModel.sourceCodes.value)
                            .firstOrNull { it.id.equals(slide.sliderItemId?.trim(), ignoreCase = true) }
                        if (target != null) SelectExtensionAction(target, selectedExtensionState).invoke()
                    }
                )
            }
        }
        if (tags.isNotEmpty()) {
            item(key = "tags", contentType = "tags") {
                val tagContent = HomeScreenTagItemContent(tags, viewModel, currentFilterState, ctx, textMuted)
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each key is tagType, then tagName if that is null, then an empty string;
                    // LazyRow needs each key to be unique within the row.
                    items(
                        count = tags.size,
                        key = ItemKeyLookup({ it.tagType ?: it.tagName ?: "" }, tags),
                        contentType = ItemContentTypeLookup({ "tag" }, tags)
                    ) { index -> tagContent(this, index) }
                }
            }
        }
        // The spinner shows only while loading and both lists are empty; once either list has
        // items, those items show even if loading continues.
        if (isLoading && extensions.isEmpty() && sourceCodes.isEmpty()) {
            item(key = "loading") {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF10B981))
                }
            }
        }
        // The sections come in a fixed order, extensions first, and an empty list adds no header
        // and no cards. The header text is also the header's key.
        listOf("🧩 Extensions" to extensions, "📦 Source Codes" to sourceCodes).forEach { (header, items) ->
            if (items.isEmpty()) return@forEach
            // The header shows the count of filtered items, e.g. "📦 Source Codes (3)".
            item(key = header, contentType = "header") {
                Text(
                    text = "$header (${items.size})",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            // The renderer is built per section, so each index points into this section's items.
            val content = cardContent(items)
            // Each card key starts with the header, so one id in both lists still gives two
            // distinct keys; an item with no id uses its title.
            items(
                count = items.size,
                key = HomeScreenExtensionKey({ "$header:" + ((it as ExtensionItem).id ?: it.title) }, items),
                contentType = HomeScreenExtensionContentType({ "extension" }, items)
            ) { index -> content(this, index) }
        }
    }
}

/** The picked item: its card, description and screenshots when it has them, and the guide link. */
@Composable
private fun ExtensionDetails(
    item: ExtensionItem,
    card: HomeScreenExtensionItemContent,
    textMuted: Color,
    modifier: Modifier,
    onBack: () -> Unit
) {
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            // onBack is HomeScreen's lambda, which clears the selection.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onBack).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("← Back to store", color = Color(0xFF10B981), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Index 0 is the only item in the list HomeScreen built for this card.
        item { card(this, 0) }
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A missing author or category falls back to a fixed label.
                Text("By ${item.author ?: "CalbeVio"} • ${item.category ?: "Aix"}", color = textMuted, fontSize = 12.sp)
                // The !! below relies on hasValidDescription being true only when description is
                // non-null.
                if (item.hasValidDescription) {
                    Text("Description", color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(item.description!!.trim(), color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
                }
                if (item.hasValidScreenshot) {
                    Text("Screenshots", color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // A list may come as JSON array text or separated by commas or spaces.
                    item.screenshot!!.split(Regex("[\\s,\\[\\]\"]+")).filter { it.contains("http", ignoreCase = true) }.forEach { url ->
                        AsyncImage(
                            model = AppUtils.formatDriveImageUrl(url),
                            contentDescription = "Screenshot",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                        )
                    }
                }
            }
        }
    }
}
