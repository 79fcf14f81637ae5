/*
 * Renders one tag chip of a lazy list as a rounded, clickable row with an optional icon and the
 * tag name. The chip is filled and outlined in a fixed green when its tag type matches the current
 * filter. Clicking it runs a remembered TagFilterAction built from the tag and the view model. The
 * icon URL is passed through AppUtils.formatDriveImageUrl and loaded by Coil with memory and disk
 * caching enabled.
 */
package com.calbevio.store.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.calbevio.store.models.TagItem
import com.calbevio.store.viewmodel.StoreViewModel

internal class HomeScreenTagItemContent(
    private val items: List<TagItem>,
    private val viewModel: StoreViewModel,
    private val currentFilterState: androidx.compose.runtime.State<String>,
    private val ctx: android.content.Context,
    private val textMuted: Color
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val tag = items[index]
    // The comparison ignores case, so tag type "Games" is selected under filter "games". A null
    // tagType never matches, because the filter value is non-null.
    val isSelected = tag.tagType.equals(currentFilterState.value, ignoreCase = true)
    val onTagClick = remember(tag, viewModel) { TagFilterAction(tag, viewModel) }

    androidx.compose.foundation.layout.Row(
        modifier = androidx.compose.ui.Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (isSelected) Color(0xFF10B981) else androidx.compose.material3.MaterialTheme.colorScheme.surface)
            .border(
                1.dp,
                if (isSelected) Color(0xFF10B981) else androidx.compose.material3.MaterialTheme.colorScheme.outline,
                RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onTagClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
      val iconRaw = tag.icon?.trim()
      // Skips the icon when it is null, empty after trimming, or the literal text "null", so a
      // serialized null never starts an image load.
      if (!iconRaw.isNullOrEmpty() && iconRaw != "null") {
        // The URL and the request are remembered per icon string, so recompositions reuse one
        // ImageRequest instead of building a new one.
        val formatted = remember(iconRaw) { com.calbevio.store.utils.AppUtils.formatDriveImageUrl(iconRaw) }
        val request = remember(formatted, ctx) {
          ImageRequest.Builder(ctx)
            .data(formatted)
            .crossfade(true)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()
        }
        AsyncImage(
          model = request,
          contentDescription = tag.tagName,
          modifier = androidx.compose.ui.Modifier
            .size(15.dp)
            .clip(androidx.compose.foundation.shape.CircleShape),
          contentScale = androidx.compose.ui.layout.ContentScale.Fit
        )
      }

      // Shows "Tag" when the name is null, while the icon's contentDescription still receives the
      // raw, possibly null name.
      val label = tag.tagName ?: "Tag"
      androidx.compose.material3.Text(
          text = label,
          color = if (isSelected) Color.White else textMuted,
          fontSize = 13.sp,
          fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
      )
    }
  }
}
