/*
 * Passes a dashboard download's title, flag, URL and optional extension unchanged to
 * DownloadHelper.downloadItem.
 */
package com.calbevio.store

suspend fun triggerDashboardDownloadJob(
    context: android.content.Context,
    title: String,
    isAix: Boolean,
    url: String?,
    explicitExt: String? = null
) {
    // A null url is forwarded as is.
    com.calbevio.store.utils.DownloadHelper.downloadItem(
        context = context,
        title = title,
        isAix = isAix,
        originalUrl = url,
        explicitExt = explicitExt
    )
}
