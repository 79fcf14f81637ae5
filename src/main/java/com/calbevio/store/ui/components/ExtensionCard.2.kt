package com.calbevio.store.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevio.store.ui.modals.CelebrationGiftBadge

// Part of the extension card's badge and label layout: it shows the gift badge,
// the discount badge, and the title and price rows inside the FlowRow content.
@Composable
private fun FlowRowScope.ExtensionCardBadges(
    showGift: Boolean,
    discount: Double?,
    title: String?,
    primaryLabel: String?,
    secondaryLabel: String?,
    strikeLabel: String,
    borderColor: Color,
    mutedColor: Color,
    highlightColor: Color,
) {
    // The gift badge outranks the discount badge, so at most one of them is shown. The price rows
    // below still depend on discount even when the gift hides its badge.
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
            // toInt() truncates toward zero, so a discount of 33.9 shows as "33% OFF", not 34.
            Text("🔥 ${discount.toInt()}% OFF", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
        }
    }
    // Both title and discount are needed for the struck-price rows. A discount with a null title,
    // or a title with no discount, falls to the else branch, where strikeLabel becomes the plain
    // green headline pill.
    if (title != null && discount != null) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .border(1.dp, borderColor.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // softWrap off with one line keeps each pill intact, so the FlowRow moves a whole pill
            // to the next line rather than breaking its text.
            Text(title, color = Color(0xFF10B981), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
            Text(strikeLabel, color = mutedColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.LineThrough, softWrap = false, maxLines = 1)
        }
        // This second price row appears only alongside the first and needs both labels. If either
        // is null, the whole row is dropped.
        if (primaryLabel != null && secondaryLabel != null) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .border(1.dp, borderColor.copy(alpha = 0.4f), RoundedCornerShape(9.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(primaryLabel, color = highlightColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                Text(secondaryLabel, color = mutedColor, fontSize = 11.sp, fontWeight = FontWeight.Normal, textDecoration = TextDecoration.LineThrough, softWrap = false, maxLines = 1)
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
            Text(strikeLabel, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
        }
        // In this branch primaryLabel is never shown, and secondaryLabel appears unstruck in
        // highlightColor. The same value is struck through only in the discounted branch.
        if (secondaryLabel != null) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(1.dp, borderColor.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(secondaryLabel, color = highlightColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            }
        }
    }
}
