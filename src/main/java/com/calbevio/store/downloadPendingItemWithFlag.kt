package com.calbevio.store

/**
 * The same call as downloadPendingItem, as downloadItem takes no clipboard flag; itemId is not forwarded.
 */
suspend fun downloadPendingItemWithFlag(context: android.content.Context, download: PendingDashboardDownload) {
    com.calbevio.store.utils.DownloadHelper.downloadItem(
        context = context,
        title = download.title,
        isAix = download.isAix,
        originalUrl = download.url,
        explicitExt = download.explicitExt
    )
}
