/*
 * Wraps a five-argument download callback in a class that implements the same function type, so it
 * can be passed wherever that lambda type is expected.
 */
package com.calbevio.store.ui.modals

/**
 * Forwards each download request unchanged to [onDownloadItem].
 */
internal class DownloadItemAdapter(
    private val onDownloadItem: (title: String, isAix: Boolean, licenseKey: String?, downloadUrl: String?, explicitExt: String?) -> Unit,
) : (String, Boolean, String?, String?, String?) -> Unit {
    /**
     * Returns Unit, which is what the wrapped callback returns.
     */
    override fun invoke(
        title: String,
        isAix: Boolean,
        licenseKey: String?,
        downloadUrl: String?,
        explicitExt: String?,
    ) = onDownloadItem(title, isAix, licenseKey, downloadUrl, explicitExt)
}
