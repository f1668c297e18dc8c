/*
 * Wraps a country code list response: code, message and timestamp strings plus a data list of
 * CountryCode entries.
 */
package com.ixrarix.global.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Explicit SerializedName values keep the JSON keys fixed even if properties are renamed.
 */
data class CountryCodeApiData(
    @Expose @SerializedName("code") val code: String,
    @Expose @SerializedName("message") val message: String,
    @Expose @SerializedName("timestamp") val timestamp: String,
    @Expose @SerializedName("data") val data: List<CountryCode>
)
