/*
 * Maps one payment-method record from JSON, with each field accepting several key spellings, and
 * derives a category and a display label from it. getCategory trims, lowercases and joins type,
 * name, bank and network, then matches keywords in a fixed order. getDisplayTitle calls
 * getCategory to decide whether the type label is worth showing next to the provider name.
 */
package com.calbevio.store.models

import com.google.gson.annotations.SerializedName

data class PaymentMethodItem(
    @SerializedName(value = "ID", alternate = ["id"]) val id: String? = null,
    @SerializedName(value = "MethodType", alternate = ["method_type", "Type", "type"]) val methodType: String? = null,
    @SerializedName(value = "MethodName", alternate = ["method_name", "Name", "name"]) val methodName: String? = null,
    @SerializedName(value = "AccountTitle", alternate = ["account_title", "Title", "title"]) val accountTitle: String? = null,
    @SerializedName(value = "AccountNumber", alternate = ["account_number", "Number", "number", "WalletAddress", "address", "Address"]) val accountNumber: String? = null,
    @SerializedName(value = "BankName", alternate = ["bank_name", "Bank", "bank"]) val bankName: String? = null,
    @SerializedName(value = "IBAN", alternate = ["iban"]) val iban: String? = null,
    @SerializedName(value = "Network", alternate = ["network"]) val network: String? = null,
    @SerializedName(value = "IconUrl", alternate = ["icon_url", "Icon", "icon"]) val iconUrl: String? = null,
    @SerializedName(value = "Instructions", alternate = ["instructions", "Note", "note"]) val instructions: String? = null,
    @SerializedName(value = "Status", alternate = ["status"]) val status: String? = "Active",
    @SerializedName(value = "SortOrder", alternate = ["sort_order"]) val sortOrder: Int? = 1
) {
    fun getCategory(): String {
        val raw = (methodType ?: "").trim().lowercase()
        val name = (methodName ?: "").trim().lowercase()
        val bank = (bankName ?: "").trim().lowercase()
        val net = (network ?: "").trim().lowercase()
        // The fields are joined with spaces so one contains() check searches all four; type "Bank"
        // with network "TRC20" gives "Crypto", because crypto keywords are tested first.
        val merged = "$raw $name $bank $net"

        return when {
            // Matching is by substring and branch order decides ties, so a name like "binance
            // wallet" is Crypto, not Wallet.
            raw == "crypto" || merged.contains("crypto") || merged.contains("usdt") || merged.contains("btc") || merged.contains("binance") || merged.contains("trc20") || merged.contains("bep20") || merged.contains("polygon") -> "Crypto"
            raw == "wallet" || merged.contains("wallet") || merged.contains("easypaisa") || merged.contains("jazzcash") || merged.contains("nayapay") || merged.contains("sadapay") || merged.contains("upaisa") || merged.contains("zindigi") -> "Wallet"
            // A non-blank bank name or IBAN alone is enough for Bank; a record with nothing set
            // falls through to Wallet.
            raw == "bank" || merged.contains("bank") || merged.contains("ubl") || merged.contains("meezan") || merged.contains("hbl") || merged.contains("mcb") || merged.contains("allied") || merged.contains("alfalah") || merged.contains("askari") || merged.contains("faysal") || merged.contains("nbp") || merged.contains("standard chartered") || merged.contains("habib") || merged.contains("soneri") || bank.isNotEmpty() || !iban.isNullOrBlank() -> "Bank"
            else -> "Wallet"
        }
    }

    fun getDisplayTitle(): String {
        val category = getCategory()
        val label = methodType?.trim().orEmpty()
        val provider = methodName?.trim().orEmpty()

        // An empty or generic provider falls back to the type, or "Mobile Wallet" if the type is
        // empty too.
        if (provider.isEmpty() || provider.equals("Mobile Wallet", ignoreCase = true)) {
            return if (label.isNotEmpty()) label else "Mobile Wallet"
        }

        // The type is added only when it says something new: type "Easypaisa", name "Telenor"
        // gives "Easypaisa (Telenor)", but type "Bank", name "HBL" gives "HBL", since the type
        // equals the category.
        return if (label.isNotEmpty() && !provider.contains(label, ignoreCase = true) && !label.equals(category, ignoreCase = true)) {
            "$label ($provider)"
        } else {
            provider
        }
    }
}
