/*
 * Suspends while DownloadHelper fetches one URL. It passes the title, type flag, explicit
 * extension and optional progress callback straight through, so it must be called from a
 * coroutine.
 */
package com.calbevio.store.ui.screens

import android.content.Context
import com.calbevio.store.utils.DownloadHelper

suspend fun triggerDownload(
    ctx: Context,
    title: String,
    isAix: Boolean,
    url: String,
    explicitExt: String,
    onProgress: ((Int) -> Unit)?
) {
    // forceAppStorage is left at its default
    DownloadHelper.downloadItem(
        context = ctx,
        title = title,
        isAix = isAix,
        originalUrl = url,
        explicitExt = explicitExt,
        onProgress = onProgress
    )
}
