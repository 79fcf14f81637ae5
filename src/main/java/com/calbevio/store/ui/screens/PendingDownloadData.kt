package com.calbevio.store.ui.screens

/**
 * A card download waiting for the storage permission (asked below Android Q only).
 */
data class PendingDownloadData(
    val title: String,
    val isAix: Boolean,
    val url: String,
    val explicitExt: String?,
    val onProgress: ((Int) -> Unit)?
)
