/*
 * Shows a dialog that offers the newer version described by AppUpdateInfo and starts its download
 * through the view model. Download state, progress and status come from view-model flows, so the
 * dialog only renders them and shows a toast when the callback reports a failure.
 */
package com.calbevio.store.ui.modals

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calbevio.store.models.AppUpdateInfo
import com.calbevio.store.viewmodel.StoreViewModel

/** Offers the server's newer version; the APK downloads with its progress, then the installer opens. */
@Composable
fun AppUpdateDialog(viewModel: StoreViewModel, info: AppUpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val isDownloading by viewModel.isDownloadingUpdate.collectAsState()
    val progress by viewModel.updateDownloadProgress.collectAsState()
    val status by viewModel.updateDownloadStatus.collectAsState()
    // Back, outside taps and Later all do nothing while the APK downloads, so the dialog can't be
    // closed mid-download.
    AlertDialog(
        onDismissRequest = { if (!isDownloading) onDismiss() },
        title = { Text("Update available: v${info.version}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank description falls back to a default line. For example, "  " with a null
                // appName gives "A new version of CalbeVio Store is ready."
                Text(info.description?.takeIf { it.isNotBlank() } ?: "A new version of ${info.appName ?: "CalbeVio Store"} is ready.")
                // The bar and status stay after downloading stops as long as status is non-empty,
                // so a final message remains visible.
                if (isDownloading || status.isNotEmpty()) {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = Color(0xFF10B981))
                    Text(status)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.startUpdateDownload(context, info) { ok, error ->
                        if (!ok) Toast.makeText(context, "Update failed: $error", Toast.LENGTH_LONG).show()
                    }
                },
                enabled = !isDownloading && !info.apkDownloadUrl.isNullOrBlank()
            ) { Text("Update Now") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isDownloading) { Text("Later") } }
    )
}
