/*
 * Gson model of a user's purchase, where the item id may come from "ItemID", "ExtensionID" or
 * "OrderID".
 */
package com.calbevio.store.models

import com.google.gson.annotations.SerializedName

data class UserPurchase(
    @SerializedName(value = "ItemName", alternate = ["ExtName", "ExtensionName"]) val itemName: String? = null,
    @SerializedName(value = "ItemID", alternate = ["ExtensionID", "OrderID"]) val itemId: String? = null,
    @SerializedName("PaymentStatus") val paymentStatus: String? = null
)
