/*
 * Draws a circular avatar at the given size from the first source that applies. An inline base64
 * data URI is decoded to a bitmap. Otherwise a web address is loaded by Coil. Failing both, it
 * shows a green circle with the first letter of the name.
 */
package com.calbevio.store.ui.modals

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** The user's picture (a link, or the data URI a profile update stores), else their initial. */
@Composable
fun ProfileAvatar(profile: String?, name: String?, size: Dp) {
    val modifier = Modifier.size(size).clip(CircleShape)
    val picture = profile?.trim().orEmpty()
    // Keyed on the trimmed text, so decoding runs again only when the picture changes. The payload
    // is the text after the first comma, and if those bytes are not an image decodeByteArray gives
    // null and the next branch is tried.
    val bitmap = remember(picture) {
        if (picture.startsWith("data:")) Base64.decode(picture.substringAfter(","), Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
    }
    when {
        bitmap != null -> Image(bitmap.asImageBitmap(), contentDescription = "Profile picture", modifier = modifier, contentScale = ContentScale.Crop)
        picture.contains("http") -> AsyncImage(model = picture, contentDescription = "Profile picture", modifier = modifier, contentScale = ContentScale.Crop)
        else -> Box(modifier.background(Color(0xFF10B981)), contentAlignment = Alignment.Center) {
            // The font scales with the circle: 56dp gives 56 / 2.4 ≈ 23.3sp. A null name shows
            // "?".
            Text(name?.take(1)?.uppercase() ?: "?", color = Color.White, fontSize = (size.value / 2.4f).sp, fontWeight = FontWeight.Bold)
        }
    }
}
