/*
 * Draws a rounded pill with a pink gradient and the "FREE GIFT" label, sized by isLarge.
 */
package com.calbevio.store.ui.modals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The pink gift pill of an item offered at 100% discount; [isLarge] for headers. */
@Composable
fun CelebrationGiftBadge(modifier: Modifier, isLarge: Boolean) {
    // Clipping comes before the background so the gradient follows the 8dp corners; isLarge widens
    // the horizontal padding from 8dp to 12dp.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFEC4899), Color(0xFFDB2777))))
            .padding(horizontal = if (isLarge) 12.dp else 8.dp, vertical = 4.dp)
    ) {
        // maxLines = 1 keeps the label on one line; isLarge raises the text from 11sp to 14sp.
        Text("🎁 FREE GIFT", color = Color.White, fontSize = if (isLarge) 14.sp else 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}
