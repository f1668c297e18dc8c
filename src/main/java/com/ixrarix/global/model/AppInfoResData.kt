/*
 * Maps an app info response for Gson: code, message and timestamp strings, plus a nested data
 * object with reqAppVer, lastAppVer and prdYn strings. Every field is nullable and starts as null,
 * so a key missing from the JSON leaves that field null.
 */
package com.ixrarix.global.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppInfoResData {
    @Expose
    @SerializedName("code")
    var code: String? = null

    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("timestamp")
    var timestamp: String? = null

    @Expose
    @SerializedName("data")
    var data: AppInfo? = null

    /**
     * Declared inner, so each AppInfo belongs to an enclosing AppInfoResData.
     */
    inner class AppInfo {
        @Expose
        @SerializedName("reqAppVer")
        var reqAppVer: String? = null

        @Expose
        @SerializedName("lastAppVer")
        var lastAppVer: String? = null

        @Expose
        @SerializedName("prdYn")
        var prdYn: String? = null
    }
}
