/*
 * Models one store extension as Gson deserializes it: every field is an optional string, and each
 * can be read from several alternate JSON keys. Getters turn those raw strings into checked
 * values, such as whether text is a real value or a placeholder, price and discount math, download
 * counts, a slider image and a list of download choices. Most derived values are lazy, so each is
 * computed once per instance from the fields, which never change; the plain getters after them
 * just read those cached values.
 */
package com.calbevio.store.models

import com.calbevio.store.utils.AppUtils
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * All fields default to null, so a key that is absent under every listed name leaves its field
 * null; the getters below treat null the same as a blank or placeholder value.
 */
data class ExtensionItem(
    @field:SerializedName(value = "id", alternate = ["ID"]) val id: String? = null,

    @field:SerializedName(value = "title", alternate = ["Title", "Name", "name"]) val title: String? = null,

    @field:SerializedName(value = "author", alternate = ["Author"]) val author: String? = null,

    @field:SerializedName(value = "description", alternate = ["Description", "Details", "AixDetailList", "aix_detail_list", "details"]) val description: String? = null,

    @field:SerializedName(value = "price", alternate = ["Price"]) val price: String? = null,

    @field:SerializedName(value = "Localhost Price", alternate = ["Local Price", "discount", "Discount", "discount_price", "old_price", "localhost_price", "local_price", "localPrice"]) val discount: String? = null,

    @field:SerializedName(value = "currency", alternate = ["Currency"]) val currency: String? = null,

    @field:SerializedName(value = "Zip URL", alternate = ["buyUrl", "DownloadLink", "downloadLink", "Url", "paymentLink", "zip_url", "ZipURL"]) val buyUrl: String? = null,

    @field:SerializedName(value = "Aix URL", alternate = ["downloadUrl", "aix_url", "aixUrl", "AixURL"]) val aixUrl: String? = null,
    @field:SerializedName(value = "Aia URL", alternate = ["aiaTestFileUrl", "aia_url", "aiaUrl", "AiaURL"]) val aiaUrl: String? = null,
    @field:SerializedName(value = "Apk URL", alternate = ["DownloadApkURL", "apk_url", "apkUrl", "ApkURL", "downloadApkUrl"]) val apkUrl: String? = null,

    @field:SerializedName(value = "Image Slider URL", alternate = ["iconEmojiSlider", "image_slider_url", "sliderUrl", "icon_slider"]) val iconEmojiSlider: String? = null,

    @field:SerializedName(value = "category", alternate = ["Category", "Type", "type"]) val category: String? = null,

    @field:SerializedName(value = "publish_date", alternate = ["PublishDate", "Publish_date", "publishDate"]) val publishDate: String? = null,

    @field:SerializedName(value = "update_date", alternate = ["UpdateDate", "Update_date", "updateDate"]) val updateDate: String? = null,

    @field:SerializedName(value = "version", alternate = ["Version"]) val version: String? = null,

    @field:SerializedName(value = "platforms", alternate = ["Platforms"]) val platforms: String? = null,

    @field:SerializedName(value = "screenshot", alternate = ["AixScreenShotList", "Screenshot", "aix_screenshot_list", "Aix_ScreenShot_List", "ScreenShot", "screenshots", "Screenshots"]) val screenshot: String? = null,

    @field:SerializedName(value = "Slider_ItemID", alternate = ["slider_item_id", "SliderItemID", "slider_itemId", "sliderItemId", "slider_id"]) val sliderItemId: String? = null,

    @field:SerializedName(value = "pen", alternate = ["Pen", "pin", "Pin", "PIN"]) val pin: String? = null,

    @field:SerializedName(value = "Offer_Discount", alternate = ["offer_discount", "OfferDiscount", "offerDiscount", "discount_offer", "DiscountOffer"]) val offerDiscount: String? = null,

    @field:SerializedName(value = "Download_aia", alternate = ["download_aia", "DownloadAia", "downloadAia"]) val downloadAia: String? = null,
    @field:SerializedName(value = "Download_aix", alternate = ["download_aix", "DownloadAix", "downloadAix"]) val downloadAix: String? = null,
    @field:SerializedName(value = "Download_zip", alternate = ["download_zip", "DownloadZip", "downloadZip"]) val downloadZip: String? = null,
    @field:SerializedName(value = "Guide_URL", alternate = ["guide_url", "GuideUrl", "guideUrl", "GUIDE_URL"]) val guideUrl: String? = null
) {

    // ========== UTILITY FUNCTIONS ==========

    val hasValidDescription: Boolean
        get() {
            // Trimming first means a value of only spaces counts as empty, and " None " matches
            // the "none" placeholder.
            val desc = description?.trim() ?: return false
            if (desc.isEmpty() || desc.equals("null", ignoreCase = true) ||
                desc.equals("undefined", ignoreCase = true) || desc.equals("[]", ignoreCase = true) ||
                desc.equals("none", ignoreCase = true) || desc.equals("\"\"", ignoreCase = true)
            ) return false
            return true
        }

    val hasValidScreenshot: Boolean
        get() {
            // Uses the same placeholder rules as hasValidDescription, applied to the screenshot
            // field.
            val s = screenshot?.trim() ?: return false
            if (s.isEmpty() || s.equals("null", ignoreCase = true) ||
                s.equals("undefined", ignoreCase = true) || s.equals("[]", ignoreCase = true) ||
                s.equals("none", ignoreCase = true) || s.equals("\"\"", ignoreCase = true)
            ) return false
            return true
        }

    // ========== CACHED PROPERTIES ==========

    val cachedIsInherentlyFree: Boolean by lazy {
        // A missing price counts as "0" and so as free. Only exact matches count: " FREE " and
        // "$0.00" are free, but "0.00" and "$0.0" are not.
        val p = price?.trim() ?: "0"
        p == "0" || p.equals("free", ignoreCase = true) || p == "$0.00" || p == "$0"
    }

    // True for an item with a free price, or for one whose offer discount is exactly 100 percent.
    val cachedIsEffectivelyFree: Boolean by lazy {
        cachedIsInherentlyFree || cachedIs100PercentDiscount
    }

    // Strips every "%" and parses the rest, keeping only values above 0 and up to 100. For example
    // "25%" gives 25.0, while "0", "150" and "abc" all give null.
    val cachedDiscountPercentage: Double? by lazy {
        val raw = offerDiscount?.trim() ?: return@lazy null
        if (raw.isEmpty() || raw.equals("null", ignoreCase = true)) return@lazy null
        val cleaned = raw.replace("%", "").trim()
        cleaned.toDoubleOrNull()?.takeIf { it > 0 && it <= 100 }
    }

    // The percentage is never above 100, so this is true only for a discount of exactly 100.
    val cachedIs100PercentDiscount: Boolean by lazy {
        (cachedDiscountPercentage ?: 0.0) >= 100.0
    }

    val cachedPinNumber: Int? by lazy {
        // Only positive whole numbers count: " 3 " gives 3, while "0", "-2" and "1.5" give null.
        pin?.trim()?.toIntOrNull()?.takeIf { it > 0 }
    }

    val cachedDiscountedPriceUsd: String? by lazy {
        // Needs both a valid offer percentage and a positive USD price, or there is no discounted
        // USD price.
        val pct = cachedDiscountPercentage ?: return@lazy null
        val clean = price?.replace("$", "")?.trim()?.toDoubleOrNull() ?: return@lazy null
        if (clean <= 0) return@lazy null
        // A 100 percent discount returns "$0" without doing the math.
        if (pct >= 100) return@lazy "$0"
        val disc = clean * (1.0 - pct / 100.0)
        // Whole results drop the decimals, and other results show two places. For example "$20" at
        // 25% gives 15.0, shown as "$15", and "9.99" at 10% gives 8.991, shown as "$8.99".
        // Locale.US keeps the decimal point a dot whatever the device locale.
        if (disc % 1.0 == 0.0) "$${disc.toInt()}" else String.format(Locale.US, "$%.2f", disc)
    }

    val cachedDiscountedPriceRs: String? by lazy {
        val pct = cachedDiscountPercentage ?: return@lazy null
        // The Rs price comes from the discount field, not from price. Any "Rs" is removed, in any
        // case, before parsing.
        val clean = discount?.replace("Rs", "", ignoreCase = true)?.trim()?.toDoubleOrNull() ?: return@lazy null
        if (clean <= 0) return@lazy null
        // The result is rounded to a whole number. For example "Rs 1500" at 10% gives 1350.0,
        // shown as "Rs 1350", and 999 at 15% gives 849.15, shown as "Rs 849".
        if (pct >= 100) return@lazy "Rs 0"
        "Rs ${Math.round(clean * (1.0 - pct / 100.0))}"
    }

    val cachedFormattedPublishDate: String? by lazy {
        // Formatting and null handling are left to AppUtils.formatDisplayDate.
        AppUtils.formatDisplayDate(publishDate)
    }

    val cachedFormattedUpdateDate: String? by lazy {
        AppUtils.formatDisplayDate(updateDate)
    }

    val cachedDownloadOptions: List<DownloadOption> by lazy {
        // Built once per instance, so the UI can read it many times without rebuilding the option
        // objects.
        computeAllDownloadOptions()
    }

    // ========== COMPATIBILITY GETTERS ==========

    val pinNumber: Int? get() = cachedPinNumber
    // These getters read the lazy values above, so callers of either name get the same cached
    // result.
    val discountPercentage: Double? get() = cachedDiscountPercentage
    val is100PercentDiscount: Boolean get() = cachedIs100PercentDiscount
    val isInherentlyFree: Boolean get() = cachedIsInherentlyFree
    val isEffectivelyFree: Boolean get() = cachedIsEffectivelyFree
    val discountedPriceUsd: String? get() = cachedDiscountedPriceUsd
    val discountedPriceRs: String? get() = cachedDiscountedPriceRs
    val allDownloadOptions: List<DownloadOption> get() = cachedDownloadOptions

    /** Download count per file type; 0 when missing or not a number. */
    val aiaDownloads: Int
        get() = downloadAia?.trim()?.toIntOrNull() ?: 0

    // For example " 12 " gives 12, while "" or "1.2k" gives 0.
    val aixDownloads: Int
        get() = downloadAix?.trim()?.toIntOrNull() ?: 0

    val zipDownloads: Int
        get() = downloadZip?.trim()?.toIntOrNull() ?: 0

    /**
     * The image URL to show in the slider.
     *
     * Takes the first usable URL in this order:
     * slider image, zip URL, screenshot, aia URL, aix URL, apk URL.
     * Returns an empty string when none is usable.
     */
    val sliderImageUrl: String
        get() {
            // Each validity check returns false on null, so the non-null assertion that follows
            // only runs on a present value.
            if (isValidSliderUrl(iconEmojiSlider)) return iconEmojiSlider!!.trim()

            if (isValidSliderUrl(buyUrl)) return buyUrl!!.trim()

            // The screenshot field is used whole, even if it holds more than one URL.
            if (isValidSliderUrl(screenshot)) return screenshot!!.trim()

            if (isValidSliderUrl(aiaUrl)) return aiaUrl!!.trim()
            if (isValidSliderUrl(aixUrl)) return aixUrl!!.trim()
            if (isValidSliderUrl(apkUrl)) return apkUrl!!.trim()

            // Callers must handle the empty string when no field has a usable URL.
            return ""
        }

    // ========== PRIVATE HELPER FUNCTIONS ==========

    private fun computeAllDownloadOptions(): List<DownloadOption> {
        // Options keep the order AIA, AIX, ZIP, APK, and only AIX is marked isAix. An item with
        // no valid URL gets an empty list.
        val options = mutableListOf<DownloadOption>()
        if (isValidDownloadUrl(aiaUrl)) {
            // The column strings match the primary JSON keys of the fields each option reads.
            options.add(DownloadOption(
                column = "Aia URL",
                label = "Download AIA (.aia)",
                shortLabel = "AIA (.aia)",
                ext = ".aia",
                url = aiaUrl!!.trim(),
                isAix = false,
                colorStart = 0xFFA855F7,
                colorEnd = 0xFF7E22CE
            ))
        }
        if (isValidDownloadUrl(aixUrl)) {
            options.add(DownloadOption(
                column = "Aix URL",
                label = "Download AIX (.aix)",
                shortLabel = "AIX (.aix)",
                ext = ".aix",
                url = aixUrl!!.trim(),
                isAix = true,
                colorStart = 0xFF10B981,
                colorEnd = 0xFF059669
            ))
        }
        if (isValidDownloadUrl(buyUrl)) {
            options.add(DownloadOption(
                column = "Zip URL",
                label = "Download ZIP (.zip)",
                shortLabel = "ZIP (.zip)",
                ext = ".zip",
                url = buyUrl!!.trim(),
                isAix = false,
                colorStart = 0xFFF59E0B,
                colorEnd = 0xFFD97706
            ))
        }
        if (isValidDownloadUrl(apkUrl)) {
            options.add(DownloadOption(
                column = "Apk URL",
                label = "Download APK (.apk)",
                shortLabel = "APK (.apk)",
                ext = ".apk",
                url = apkUrl!!.trim(),
                isAix = false,
                colorStart = 0xFF3B82F6,
                colorEnd = 0xFF1D4ED8
            ))
        }
        // The list is never null, so callers can test isEmpty() to know an item has nothing to
        // download.
        return options
    }

    private fun isValidDownloadUrl(url: String?): Boolean {
        val u = url?.trim() ?: return false
        if (u.equals("null", ignoreCase = true) || u.equals("undefined", ignoreCase = true)) return false
        if (u.isEmpty() || u == "#") return false
        if (!u.contains("http", ignoreCase = true)) return false
        return true
    }

    /**
     * Returns true when [url] is non-blank, not a placeholder and contains "http".
     */
    private fun isValidSliderUrl(url: String?): Boolean {
        val u = url?.trim() ?: return false
        if (u.equals("null", ignoreCase = true) || u.equals("undefined", ignoreCase = true)) return false
        if (u.isEmpty() || u == "#") return false
        if (!u.contains("http", ignoreCase = true)) return false
        return true
    }

    /**
     * The original USD price for display, prefixed with "$ " unless it already starts with "$".
     */
    val origUsdDisplay: String by lazy {
        // Because price is a val, the null check smart-casts it. A null price gives "", "$5" is
        // kept as it is, and "5" becomes "$ 5".
        if (price == null || price.startsWith("$")) price.orEmpty() else "$ $price"
    }

    /**
     * The original Rs price for display, or null when none is set.
     */
    val origRsDisplay: String? by lazy {
        // The value is not trimmed. Only an exact "", "0" or lowercase "null" counts as missing.
        // "rs 200" is kept as it is, and "200" becomes "Rs 200".
        val d = discount ?: return@lazy null
        when {
            d.isEmpty() || d == "0" || d == "null" -> null
            d.startsWith("Rs", ignoreCase = true) -> d
            else -> "Rs $d"
        }
    }
}
