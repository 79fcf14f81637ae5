/*
 * Gson model of a tag's type, name and icon, with each field read from any of several JSON key
 * spellings.
 */
package com.calbevio.store.models

import com.google.gson.annotations.SerializedName

data class TagItem(
    @SerializedName(value = "TagType", alternate = ["tagType", "type"]) val tagType: String? = null,
    @SerializedName(value = "TagName", alternate = ["tagName", "name"]) val tagName: String? = null,
    @SerializedName(value = "TagUrl", alternate = ["TagURL", "tagUrl", "icon", "Icon"]) val icon: String? = null
)
