package com.calbevio.store

/**
 * Differs from downloadPendingItem only by passing fromClipboard = true; itemId is not forwarded.
 */
suspend fun downloadPendingItemWithFlag(context: android.content.Context, download: PendingDashboardDownload) {
    // Same download with the clipboard flag set
    com.calbevio.store.utils.DownloadHelper.downloadItem(
        context = context,
        title = download.title,
        isAix = download.isAix,
        rawUrl = download.url,
        fromClipboard = true,
        explicitExt = download.explicitExt
    )
}
