package com.calbevio.store.ui.screens

import android.content.Context
import com.calbevio.store.utils.DownloadHelper

/**
 * Mirrors storageBypassDownload, differing only in isBypass; keep the two in step.
 */
suspend fun storagePermissionDownload(
    ctx: Context,
    download: PendingDownloadData
) {
    // isBypass is left at its default
    DownloadHelper.downloadItem(
        ctx = ctx,
        title = download.title,
        isAix = download.isAix,
        downloadUrl = download.url,
        explicitExt = download.explicitExt,
        onProgress = download.onProgress
    )
}
