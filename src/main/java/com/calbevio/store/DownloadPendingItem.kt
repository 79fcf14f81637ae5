package com.calbevio.store

/**
 * Downloads a pending dashboard item.
 */
suspend fun downloadPendingItem(context: android.content.Context, download: PendingDashboardDownload) {
    // Standard direct download without clipboard flag
    com.calbevio.store.utils.DownloadHelper.downloadItem(
        context = context,
        title = download.title,
        isAix = download.isAix,
        originalUrl = download.url,
        explicitExt = download.explicitExt
    )
}
