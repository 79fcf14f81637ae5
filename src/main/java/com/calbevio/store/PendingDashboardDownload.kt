package com.calbevio.store

/**
 * A dashboard download waiting for the storage permission.
 */

data class PendingDashboardDownload(
    val title: String,
    val isAix: Boolean,
    val url: String?,
    val explicitExt: String? = null,
    val itemId: String? = null
)
