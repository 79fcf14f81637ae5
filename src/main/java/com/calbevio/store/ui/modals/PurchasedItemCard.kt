/*
 * Renders one purchase record as a bordered card whose body depends on the trimmed payment status,
 * which is compared without regard to case. An approved record lists each download option as a
 * gradient button that calls onDownload. A pending record shows the shared pending row, and any
 * other status shows a lock with the status text. The status also picks the badge color: green,
 * amber or red.
 */
package com.calbevio.store.ui.modals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevio.store.models.PurchaseRecord

/**
 * One purchase in the dashboard: status, order details, then the unlocked download options, the
 * pending row, or the locked row; and the builder email registered for it.
 */
@Composable
fun PurchasedItemCard(
    item: PurchaseRecord,
    email: String?,
    onDownload: (String, Boolean, String?, String?, String?) -> Unit
) {
    // Trimming first means " approved " still matches Approved.
    val status = item.paymentStatus.trim()
    val isApproved = status.equals("Approved", ignoreCase = true)
    val isPending = status.equals("Pending", ignoreCase = true)
    val statusColor = when {
        isApproved -> Color(0xFF10B981)
        isPending -> Color(0xFFF59E0B)
        else -> Color(0xFFEF4444)
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.itemName, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // ifEmpty changes only the badge text. An empty status matches neither flag above, so
            // it still takes the red color and the locked branch.
            Text(
                status.ifEmpty { "Pending" },
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(statusColor).padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }
        // The order line and the paid line are hidden when their fields are empty; a paid line
        // reads like "Paid: Rs 1400  •  " followed by the purchase date.
        if (item.orderId.isNotEmpty()) Text("Order: ${item.orderId}", color = muted, fontSize = 12.sp)
        if (item.amountPaid.isNotEmpty()) Text("Paid: ${item.currency} ${item.amountPaid}  •  ${item.purchaseDate}", color = muted, fontSize = 12.sp)
        when {
            isApproved -> {
                // With no options only the "No Download Available" text shows; otherwise each
                // option gets one button.
                val options = item.getAllDownloadOptions()
                if (options.isEmpty()) Text("No Download Available", color = muted, fontSize = 12.sp)
                // Each option's two colors form the gradient. A tap passes the item name, isAix,
                // license key, URL and extension, in the order that UserDashboardModal's
                // onDownloadItem names them.
                options.forEach { option ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Brush.linearGradient(listOf(Color(option.colorStart), Color(option.colorEnd))))
                            .clickable { onDownload(item.itemName, option.isAix, item.licenseKey, option.url, option.ext) }
                            .padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("📥 ${option.label}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            isPending -> Row(verticalAlignment = Alignment.CenterVertically) {
                // this is the enclosing Row's RowScope, handed on so the shared content lays out
                // inside this row.
                UserDashboardModalParts.pendingRow(this)
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                UserDashboardModalParts.lockedIcon()
                Spacer(Modifier.width(6.dp))
                // Shows the status as stored, for example "Locked: payment Rejected".
                Text("Locked: payment $status", color = Color(0xFFF59E0B), fontSize = 13.sp)
            }
        }
        // Shown only when a registered email was passed in for this purchase.
        if (email != null) Text("Registered email: $email", color = muted, fontSize = 12.sp)
    }
}
