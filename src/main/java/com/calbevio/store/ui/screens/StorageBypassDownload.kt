/*
 * Runs a pending download through DownloadHelper with app storage forced. It copies the title,
 * URL, type flag, extension and progress callback from the pending data.
 */
package com.calbevio.store.ui.screens

import android.content.Context
import com.calbevio.store.utils.DownloadHelper

suspend fun storageBypassDownload(
    ctx: Context,
    download: PendingDownloadData
) {
    // The only difference from storagePermissionDownload is forceAppStorage = true.
    DownloadHelper.downloadItem(
        context = ctx,
        title = download.title,
        isAix = download.isAix,
        originalUrl = download.url,
        forceAppStorage = true,
        explicitExt = download.explicitExt,
        onProgress = download.onProgress
    )
}
