/*
 * Bundles one download choice's labels, extension, URL and colors; every field is required.
 */
package com.calbevio.store.models

data class DownloadOption(
    val column: String,
    val label: String,
    val shortLabel: String,
    val ext: String,
    val url: String,
    val isAix: Boolean,
    val colorStart: Long,
    val colorEnd: Long
)
