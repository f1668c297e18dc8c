/*
 * Describes one country entry with three non-null strings, bound by Gson to the same JSON key
 * names.
 */
package com.ixrarix.global.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CountryCode(
    @Expose @SerializedName("intrTelNtnNo") val intrTelNtnNo: String,
    @Expose @SerializedName("ntnNm") val ntnNm: String,
    @Expose @SerializedName("owsNtcd") val owsNtcd: String
)
