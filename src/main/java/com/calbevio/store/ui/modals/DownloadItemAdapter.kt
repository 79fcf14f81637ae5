package com.calbevio.store.ui.modals

/**
 * Forwards each download request unchanged to [onDownloadItem].
 */
internal class DownloadItemAdapter(
    private val onDownloadItem: (title: String, isLab: Boolean, accessToken: String?, downloadUrl: String?, downloadFileName: String?) -> Unit,
) : (String, Boolean, String?, String?, String?) -> Unit {
    /**
     * Argument order must mirror onDownloadItem; the three nullable strings share one type, so a
     * swap would still compile.
     */
    override fun invoke(
        title: String,
        isLab: Boolean,
        accessToken: String?,
        downloadUrl: String?,
        downloadFileName: String?,
    ) = onDownloadItem(title, isLab, accessToken, downloadUrl, downloadFileName)
}
