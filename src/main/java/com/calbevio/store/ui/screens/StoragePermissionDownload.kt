package com.calbevio.store.ui.screens

import android.content.Context
import com.calbevio.store.utils.DownloadHelper

/**
 * Mirrors storageBypassDownload, differing only in forceAppStorage; keep the two in step.
 */
suspend fun storagePermissionDownload(
    ctx: Context,
    download: PendingDownloadData
) {
    // forceAppStorage is left at its default
    DownloadHelper.downloadItem(
        context = ctx,
        title = download.title,
        isAix = download.isAix,
        originalUrl = download.url,
        explicitExt = download.explicitExt,
        onProgress = download.onProgress
    )
}
