/*
 * Holds one purchase's order, payment and link fields, decides from category and name whether the
 * item is Aix, and lists usable download links. Stored download options are used when present;
 * otherwise a temporary ExtensionItem is built from the record's URLs and category, and its
 * options are returned.
 */
package com.calbevio.store.models

data class PurchaseRecord(
    val orderId: String = "",
    val itemId: String = "",
    val itemName: String = "",
    val amountPaid: String = "",
    val currency: String = "Rs",
    val paymentStatus: String = "Pending",
    val purchaseDate: String = "",
    val licenseKey: String = "",
    val buyUrl: String? = null,
    val category: String? = "Aix",
    val aiaUrl: String? = null,
    val aixUrl: String? = null,
    val zipUrl: String? = null,
    val apkUrl: String? = null,
    val downloadOptions: List<DownloadOption> = emptyList()
) {
    val isAix: Boolean
        get() {
            // A null, blank or "aix" category counts as Aix; for example, category "Android
            // Studio" returns false before the name is checked, while category "Tools" with name
            // "Demo Project.zip" returns false on the name check.
            val catLower = category?.trim()?.lowercase() ?: ""
            if (catLower == "aix" || catLower.isEmpty()) return true
            if (catLower.contains("studio") || catLower.contains("template") || catLower.contains("html") || catLower.contains("source")) return false
            val nameLower = itemName.lowercase()
            if (nameLower.contains(".zip") || nameLower.contains("project") || nameLower.contains("template") || nameLower.contains("source code")) return false
            return true
        }

    fun getAllDownloadOptions(): List<DownloadOption> {
        if (downloadOptions.isNotEmpty()) {
            // Keeps only options whose trimmed URL is non-empty, not "null" or "#", and contains
            // "http". If every stored option is filtered out, the empty list is returned and there
            // is no fallback.
            return downloadOptions.filter { 
                val urlTrimmed = it.url.trim()
                !urlTrimmed.equals("null", ignoreCase = true) && urlTrimmed.isNotEmpty() && urlTrimmed != "#" && urlTrimmed.contains("http", ignoreCase = true)
            }
        }
        
        // Fall back to the download options derived by ExtensionItem
        val base = ExtensionItem(
            id = itemId,
            title = itemName,
            buyUrl = buyUrl,
            aixUrl = aixUrl,
            aiaUrl = aiaUrl,
            apkUrl = apkUrl,
            category = category
        )
        return base.allDownloadOptions
    }
}
