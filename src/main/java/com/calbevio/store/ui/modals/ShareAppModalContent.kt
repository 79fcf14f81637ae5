/*
 * Shows a dialog for sharing the store link. It holds a header with logo, version badge and close
 * button, the link with a copy action, and five colored share rows. Each row builds an Intent and
 * hands it to open, which starts it from the current context and turns any failure into a short
 * toast. The row labels are shared lambdas from ShareAppModalParts, and ShareButton only supplies
 * the colored, clickable row around them.
 */
package com.calbevio.store.ui.modals

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** Sends [appLink] by WhatsApp, Telegram, Facebook, X, the system share sheet, or copies it. */
@Composable
fun ShareAppModal(appLink: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // One message carries the link and is used by the WhatsApp, Telegram, X and system-share rows;
    // the Facebook row sends only the link.
    val message = "Get CalbeVio Store, App Inventor extensions and source codes: $appLink"
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.clip(RoundedCornerShape(22.dp)).background(Color(0xFF0F172A)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(48.dp).clip(CircleShape).background(Color(0xFF1E293B))) { ShareAppModalParts.logo() }
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text("Share CalbeVio Store", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFF10B981))) { ShareAppModalParts.versionBadge() }
                }
                // The close button calls onDismiss directly, just as a tap outside the dialog
                // does.
                Box(Modifier.size(32.dp).clip(CircleShape).background(Color(0xFF334155)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
                    ShareAppModalParts.closeIcon()
                }
            }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF1E293B)).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A single line with weight, so a long link is cut short and the Copy label keeps
                // its width.
                Text(appLink, color = Color(0xFF94A3B8), fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Box(Modifier.clickable { copyLink(context, appLink) }) { ShareAppModalParts.copyLabel() }
            }
            ShareButton(Color(0xFF25D366), ShareAppModalParts.whatsAppLabel) {
                // setPackage limits the send to that one app. If it is not installed,
                // startActivity throws and open shows its toast.
                open(context, Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp").putExtra(Intent.EXTRA_TEXT, message))
            }
            ShareButton(Color(0xFF229ED9), ShareAppModalParts.telegramLabel) {
                // Uri.encode percent-escapes both values, so spaces, & and ? in the message cannot
                // break the query string.
                open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/share/url?url=${Uri.encode(appLink)}&text=${Uri.encode(message)}")))
            }
            ShareButton(Color(0xFF1877F2), ShareAppModalParts.facebookLabel) {
                open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=${Uri.encode(appLink)}")))
            }
            ShareButton(Color(0xFF000000), ShareAppModalParts.twitterLabel) {
                open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=${Uri.encode(message)}")))
            }
            ShareButton(Color(0xFF8B5CF6), ShareAppModalParts.quickShareLabel) {
                // The chooser, titled "Share via", lists every app that accepts plain text.
                open(context, Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), "Share via"))
            }
        }
    }
}

@Composable
private fun ShareButton(color: Color, label: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    // The label becomes the Row's content directly, which is why the labels take a RowScope
    // receiver. clickable comes before padding, so the whole padded row takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(color).clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = label
    )
}

private fun open(context: Context, intent: Intent) {
    // Any exception, such as the one thrown when no app handles the intent, ends in the toast
    // instead of a crash.
    try {
        // NEW_TASK lets startActivity work when the composition's context is not an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Toast.makeText(context, "No app can share this", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Puts the link on the system clipboard as plain text, with the store's name as the clip label,
 * then confirms with a toast.
 */
private fun copyLink(context: Context, link: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("CalbeVio Store", link))
    Toast.makeText(context, "Link copied!", Toast.LENGTH_SHORT).show()
}
