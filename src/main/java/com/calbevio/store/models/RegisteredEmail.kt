/*
 * Gson model pairing an email with an item id read from "itemId" or "itemID".
 */
package com.calbevio.store.models

import com.google.gson.annotations.SerializedName

data class RegisteredEmail(
    @SerializedName("email") val email: String? = null,
    @SerializedName(value = "itemId", alternate = ["itemID"]) val itemId: String? = null
)
