/*
 * Loads a user's purchases with two calls to getUserPurchases and publishes the results into the
 * view model's state. The first response becomes a map from identifiers to payment status and a
 * list of PurchaseRecord entries. Each entry's links and category are resolved against the catalog
 * in _extensions and _sourceCodes, so those should hold data before this runs. The second response
 * becomes a map from item key to registered email. A response shape that is not recognised, or any
 * exception, leaves the state that has not yet been assigned at its previous value.
 */
package com.calbevio.store.viewmodel

import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.models.PurchaseRecord
import com.calbevio.store.network.RetrofitClient

/**
 * Suspends on both network calls, and it replaces each state value it sets instead of merging into
 * it.
 */
internal suspend fun StoreViewModel.loadUserPurchases(email: String) {
    try {
        // Fetch the user's purchases with the default query options
        val response = RetrofitClient.instance.getUserPurchases(email)
        val map = mutableMapOf<String, String>()
        val listItems = mutableListOf<PurchaseRecord>()
        // Accepts either a bare JSON array or an object carrying a "results" array. Any other
        // shape yields null, and then _purchases and _userPurchasesList are not touched.
        val array = if (response.isJsonArray) {
            response.asJsonArray
        } else if (response.isJsonObject && response.asJsonObject.has("results")) {
            response.asJsonObject.get("results").asJsonArray
        } else null
        
        if (array != null) {
            for (element in array) {
                if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    // A field is read only when it is present and not JSON null. A missing status
                    // becomes "Pending" and a missing currency becomes "Rs".
                    val itemId = obj.get("ItemID")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val itemName = obj.get("ItemName")?.takeIf { !it.isJsonNull }?.asString 
                        ?: obj.get("ExtName")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val extName = obj.get("ExtName")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val orderId = obj.get("OrderID")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val status = obj.get("PaymentStatus")?.takeIf { !it.isJsonNull }?.asString ?: "Pending"
                    val amountPaid = obj.get("AmountPaid")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val currency = obj.get("Currency")?.takeIf { !it.isJsonNull }?.asString ?: "Rs"
                    val purchaseDate = obj.get("PurchaseDate")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val licenseKey = obj.get("LicenseKey")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    
                    // The same status is stored under every non-empty identifier, so a lookup by
                    // ID, name, ext name or order ID finds it. A later record overwrites an
                    // earlier one with the same key: "A" with "Paid" and then "Pending" leaves
                    // "Pending".
                    if (itemId.isNotEmpty()) map[itemId] = status
                    if (itemName.isNotEmpty()) map[itemName] = status
                    if (extName.isNotEmpty()) map[extName] = status
                    if (orderId.isNotEmpty()) map[orderId] = status
                    
                    // Resolve the item's links from the catalog where possible, else from the purchase record
                    val fullCatalog = _extensions.value + _sourceCodes.value
                    // The first catalog entry whose id matches itemId, or whose title matches
                    // itemName, is taken, ignoring case.
                    val matchingItem = fullCatalog.firstOrNull { 
                        it.id?.equals(itemId, ignoreCase = true) == true || it.title?.equals(itemName, ignoreCase = true) == true
                    }
                    
                    // Without a catalog match, the category is guessed from the name. "My
                    // Project.zip" contains ".zip" and gives "AndroidStudio", while "Chart Helper"
                    // gives "Aix".
                    val inferredCategory = matchingItem?.category ?: run {
                        val lower = (itemName.ifEmpty { extName }).lowercase()
                        if (lower.contains(".zip") || lower.contains("project") || lower.contains("template") || lower.contains("source code")) {
                            "AndroidStudio"
                        } else {
                            "Aix"
                        }
                    }

                    // Each link prefers the catalog value and then two record keys in turn.
                    // Because ?: only skips null, a non-null catalog value wins over the record
                    // even when it is empty.
                    val rawAiaUrl = matchingItem?.aiaUrl ?: obj.get("Aia URL")?.takeIf { !it.isJsonNull }?.asString ?: obj.get("aiaTestFileUrl")?.takeIf { !it.isJsonNull }?.asString
                    val rawAixUrl = matchingItem?.aixUrl ?: obj.get("Aix URL")?.takeIf { !it.isJsonNull }?.asString ?: obj.get("downloadUrl")?.takeIf { !it.isJsonNull }?.asString
                    val rawZipUrl = matchingItem?.buyUrl ?: obj.get("Zip URL")?.takeIf { !it.isJsonNull }?.asString ?: obj.get("buyUrl")?.takeIf { !it.isJsonNull }?.asString
                    val rawApkUrl = matchingItem?.apkUrl ?: obj.get("Apk URL")?.takeIf { !it.isJsonNull }?.asString ?: obj.get("DownloadApkURL")?.takeIf { !it.isJsonNull }?.asString
                    
                    val finalAiaUrl = sanitizeUrl(rawAiaUrl)
                    val finalAixUrl = sanitizeUrl(rawAixUrl)
                    val finalZipUrl = sanitizeUrl(rawZipUrl)
                    val finalApkUrl = sanitizeUrl(rawApkUrl)
                    
                    // The primary download link is chosen in the order zip, aix, aia, apk. With an
                    // empty zip link and an aix link "x", the result is "x".
                    val actualDownloadUrl = when {
                        finalZipUrl.isNotEmpty() -> finalZipUrl
                        finalAixUrl.isNotEmpty() -> finalAixUrl
                        finalAiaUrl.isNotEmpty() -> finalAiaUrl
                        finalApkUrl.isNotEmpty() -> finalApkUrl
                        else -> ""
                    }
                    
                    // Without a catalog match, a temporary ExtensionItem is built from the
                    // resolved links only to derive its download options.
                    val downloadOptions = matchingItem?.allDownloadOptions ?: ExtensionItem(
                        id = itemId,
                        title = itemName.ifEmpty { "Purchased Item" },
                        buyUrl = finalZipUrl,
                        aixUrl = finalAixUrl,
                        aiaUrl = finalAiaUrl,
                        apkUrl = finalApkUrl,
                        category = inferredCategory
                    ).allDownloadOptions
                    
                    listItems.add(
                        PurchaseRecord(
                            orderId = orderId,
                            itemId = itemId,
                            itemName = itemName.ifEmpty { matchingItem?.title ?: "Purchased Item" },
                            amountPaid = amountPaid,
                            currency = currency,
                            paymentStatus = status,
                            purchaseDate = purchaseDate,
                            licenseKey = licenseKey,
                            buyUrl = actualDownloadUrl,
                            category = inferredCategory,
                            aiaUrl = finalAiaUrl,
                            aixUrl = finalAixUrl,
                            zipUrl = finalZipUrl,
                            apkUrl = finalApkUrl,
                            downloadOptions = downloadOptions
                        )
                    )
                }
            }
            _purchases.value = map
            // The list is reversed, so the last record in the response is shown first.
            _userPurchasesList.value = listItems.reversed()
        }
        
        // Fetch the registered e-mail for each item
        val regResponse = RetrofitClient.instance.getUserPurchases(email, "Free_Paid_Register", "Login_User")
        val regMap = mutableMapOf<String, String>()
        val regArray = if (regResponse.isJsonArray) {
            regResponse.asJsonArray
        } else if (regResponse.isJsonObject && regResponse.asJsonObject.has("results")) {
            regResponse.asJsonObject.get("results").asJsonArray
        } else null
        
        if (regArray != null) {
            for (element in regArray) {
                if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    // The key is taken from ItemID, then itemId, then ItemName. The email is taken
                    // from Email, then email, and is empty if neither is present.
                    val itemId = obj.get("ItemID")?.takeIf { !it.isJsonNull }?.asString 
                        ?: obj.get("itemId")?.takeIf { !it.isJsonNull }?.asString 
                        ?: obj.get("ItemName")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val regEmail = obj.get("Email")?.takeIf { !it.isJsonNull }?.asString 
                        ?: obj.get("email")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    // Records without a key are dropped, and for a duplicate key the last email is
                    // kept.
                    if (itemId.isNotEmpty()) {
                        regMap[itemId] = regEmail
                    }
                }
            }
            _registeredEmails.value = regMap
        }
    } catch (e: Exception) {
        // Failures are only printed. If the second request throws after the first one succeeded,
        // the purchases are already updated but the registered emails keep their old value.
        e.printStackTrace()
    }
}
