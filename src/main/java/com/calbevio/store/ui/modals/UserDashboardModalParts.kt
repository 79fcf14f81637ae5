/*
 * Holds fixed Compose fragments for a user dashboard dialog: a standalone lock icon and a row
 * fragment reporting that payment verification is pending. Neither reads any state, so the caller
 * decides when each one is shown.
 */
package com.calbevio.store.ui.modals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object UserDashboardModalParts {
    /**
     * The content description lets screen readers announce the locked state, which the icon
     * otherwise shows only visually.
     */
    internal val lockedIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Lock,
            contentDescription = "Locked",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFF59E0B)
        )
    }

    /**
     * This needs a Row receiver, and the icon and text share one colour value so the row reads as
     * a single muted status line.
     */
    internal val pendingRow: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.HourglassEmpty,
            contentDescription = "Pending",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF94A3B8)
        )
        Spacer(Modifier.width(6.dp))
        Text("Payment Verification Pending", color = Color(0xFF94A3B8), fontSize = 13.sp)
    }
}
