/*
 * Holds fixed Compose fragments for a share dialog, each stored as a lambda so a caller can pass
 * it straight into a slot parameter such as a button's content or icon. The plain lambdas take no
 * receiver and draw one element. The RowScope lambdas each emit a leading glyph, a 6 dp spacer and
 * a bold white label, so they can only be invoked inside a Row. No state is held or shared, and
 * the texts, sizes and colours are hard-coded.
 */
package com.calbevio.store.ui.modals

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbevio.store.R

internal object ShareAppModalParts {
    /**
     * fillMaxSize makes the image take whatever bounds its container gives it, so the caller's box
     * sets the logo size, and the 6 dp padding insets it within that box.
     */
    internal val logo: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = "Logo",
            modifier = Modifier.fillMaxSize().padding(6.dp)
        )
    }

    /**
     * The version is literal text, so changing the shown version means editing this string.
     */
    internal val versionBadge: @Composable () -> Unit = {
        Text(
            "Official Store \u2022 v2.1",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The content description gives screen readers a label, since the icon carries no visible
     * text.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }

    /**
     * This draws only the label and has no click handler, so the container hosting it must attach
     * the copy action.
     */
    internal val copyLabel: @Composable () -> Unit = {
        Text(
            "Copy",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color(0xFF10B981),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The RowScope receiver lets the enclosing Row place the glyph, spacer and name left to right.
     */
    internal val whatsAppLabel: @Composable RowScope.() -> Unit = {
        Text("\ud83d\udcac", fontSize = 15.sp)
        Spacer(Modifier.width(6.dp))
        Text("WhatsApp", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val telegramLabel: @Composable RowScope.() -> Unit = {
        Text("\u2708\ufe0f", fontSize = 15.sp)
        Spacer(Modifier.width(6.dp))
        Text("Telegram", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val facebookLabel: @Composable RowScope.() -> Unit = {
        Text("\ud83c\udf10", fontSize = 15.sp)
        Spacer(Modifier.width(6.dp))
        Text("Facebook", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The glyph is set at 14 sp, one step below the 15 sp used by the other brand labels.
     */
    internal val twitterLabel: @Composable RowScope.() -> Unit = {
        Text("\u2716\ufe0f", fontSize = 14.sp)
        Spacer(Modifier.width(6.dp))
        Text("X / Twitter", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The content description is null because the adjacent text already names the action, which
     * stops screen readers from announcing it twice.
     */
    internal val quickShareLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text("Quick Share", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
