package com.calbevio.store.ui.screens

import android.content.Context
import com.calbevio.store.utils.DownloadHelper

suspend fun storageBypassDownload(
    ctx: Context,
    download: PendingDownloadData
) {
    // The only difference from storagePermissionDownload is isBypass = true.
    DownloadHelper.downloadItem(
        ctx = ctx,
        title = download.title,
        isAix = download.isAix,
        downloadUrl = download.url,
        isBypass = true,
        explicitExt = download.explicitExt,
        onProgress = download.onProgress
    )
}
