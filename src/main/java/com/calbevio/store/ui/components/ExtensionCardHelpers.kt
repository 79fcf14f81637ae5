/*
 * Holds the extension card's event handlers and small state helpers, all working on MutableState
 * values the caller owns. A download click seeds the progress state and hands the downloader a
 * callback that writes each reported percentage back. Copy actions put an email or id on the
 * clipboard and show a toast. Saving an email first checks it, then raises a saving flag that
 * drives the button label, and lowers it in the result callback.
 */
package com.calbevio.store.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevio.store.models.DownloadOption
import com.calbevio.store.models.ExtensionItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Helper functions of the extension card: click handlers for download, clipboard copy,
// email entry and saving, plus the small state getters and setters and the composable
// text pieces they use.

fun onDownloadClick(
    isDownloading: Boolean,
    downloadExtension: (DownloadOption, ((Int) -> Unit)?) -> Unit,
    downloadOption: DownloadOption,
    downloadProgress: MutableState<Int?>,
    scope: CoroutineScope
) {
    // A click while a download is running is dropped here, so no second request or progress
    // callback starts from it.
    if (isDownloading) return
    // Progress is set to 0 before the request, so the indicator can show before the first callback
    // arrives.
    setProgress(downloadProgress, 0)
    // Each progress report from the downloader is routed through onProgressChanged with the same
    // scope and state.
    val onProgress = { progress: Int ->
        onProgressChanged(scope, downloadProgress, progress)
    }
    downloadExtension(downloadOption, onProgress)
}

fun onProgressChanged(
    scope: CoroutineScope,
    downloadProgress: MutableState<Int?>,
    progress: Int
) {
    // The value is stored first, so 100 is visible before the reset coroutine runs, and a negative
    // value is stored briefly before being cleared.
    setProgress(downloadProgress, progress)
    when {
        // At 100 or above the reset is launched on scope instead of running inside the callback.
        // For example, a report of 100 sets the state to 100 and then starts
        // ExtensionCardDelayedReset.
        progress >= 100 -> scope.launch { ExtensionCardDelayedReset(downloadProgress).run() }
        // A negative progress value clears the progress indicator
        progress < 0 -> setProgress(downloadProgress, null)
    }
}

fun invokeAction(action: () -> Unit) = action()

fun requestDownload(
    downloadExtension: (DownloadOption, ((Int) -> Unit)?) -> Unit,
    downloadOption: DownloadOption
) {
    // No progress callback is passed, so this path never writes any progress state.
    downloadExtension(downloadOption, null)
}

fun retryDownload(
    downloadExtension: (DownloadOption, ((Int) -> Unit)?) -> Unit,
    downloadOption: DownloadOption
) {
    // Same call as requestDownload: a retry also starts without a progress callback.
    downloadExtension(downloadOption, null)
}

fun copyEmail(clipboard: ClipboardManager, email: String, context: Context) {
    clipboard.setText(AnnotatedString(email))
    Toast.makeText(context, "Email copied!", Toast.LENGTH_SHORT).show()
}

fun copyId(clipboard: ClipboardManager, item: ExtensionItem, context: Context) {
    // A null id copies an empty string, and the toast still says the ID was copied.
    clipboard.setText(AnnotatedString(item.id.orEmpty()))
    Toast.makeText(context, "ID copied!", Toast.LENGTH_SHORT).show()
}

fun emailValue(state: MutableState<String>) = state.value

fun isSaving(state: MutableState<Boolean>) = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun onEmailChanged(state: MutableState<String>, value: String) {
    setEmail(state, value)
}

@Composable
fun emailHint(color: Color) {
    Text("Enter email to save", color = color)
}

fun onSaveClick(
    context: Context,
    onSaveEmail: (String, (Boolean, String) -> Unit) -> Unit,
    emailInput: MutableState<String>,
    isSavingEmail: MutableState<Boolean>
) {
    // An email passes only when it is not blank and contains an @. For example, "a@b" passes,
    // while "   " and "ab.com" get a toast and nothing is saved.
    if (emailValue(emailInput).isBlank() || !emailValue(emailInput).contains("@")) {
        Toast.makeText(context, "Enter a valid email", Toast.LENGTH_SHORT).show()
        return
    }
    // The flag is raised before the request so the label reads ... while it runs. Only
    // onSaveResult lowers it again.
    setSaving(isSavingEmail, true)
    onSaveEmail(emailValue(emailInput)) { success, msg ->
        onSaveResult(context, isSavingEmail, success, msg)
    }
}

fun onSaveResult(
    context: Context,
    isSavingEmail: MutableState<Boolean>,
    success: Boolean,
    msg: String
) {
    // The flag is cleared whatever the outcome, so the label returns to Save after both success
    // and failure.
    setSaving(isSavingEmail, false)
    if (success) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    } else {
        // Failures show the message prefixed with Error: in a long toast.
        Toast.makeText(context, "Error: $msg", Toast.LENGTH_LONG).show()
    }
}

@Composable
fun RowScope.saveButtonLabel(isSavingEmail: MutableState<Boolean>) {
    // The label is read from the saving flag, so it switches between ... and Save on each
    // recomposition after that state changes.
    Text(
        "${if (isSaving(isSavingEmail)) "..." else "Save"}",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

fun setProgress(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setEmail(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The option previews of a paid card: each format the purchase unlocks, shown locked. A tap only
 * names the format in [isBuyPending] for a few seconds, as a pointer to Buy Now; it never downloads.
 */
@Composable
fun FlowRowScope.downloadOptionsContent(
    mutedColor: Color,
    options: List<DownloadOption>,
    onDownloadOption: (DownloadOption, ((Int) -> Unit)?) -> Unit,
    scope: CoroutineScope,
    isBuyPending: MutableState<String?>
) {
    // Each option gets one locked chip, which turns blue when its shortLabel equals the pending
    // label.
    options.forEach { option ->
        Text(
            text = "🔒 ${option.shortLabel}",
            color = if (isBuyPending.value == option.shortLabel) Color(0xFF3B82F6) else mutedColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .border(1.dp, mutedColor.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                .clickable {
                    isBuyPending.value = option.shortLabel
                    // After 3000 ms the pending label is cleared, which hides the hint and removes
                    // the chip's highlight.
                    scope.launch {
                        delay(3000)
                        isBuyPending.value = null
                    }
                }
                .padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
    // The Buy Now hint appears only while a label is pending, and names that label.
    isBuyPending.value?.let { label ->
        Text("Buy Now to unlock $label", color = Color(0xFF3B82F6), fontSize = 11.sp)
    }
}
