/*
 * Maps the JSON reply of the mobile key API, which arrives wrapped in a Result object, and derives
 * key state from its string flags with case-insensitive checks.
 */
package com.ixrarix.mobilekey.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MobileKeyApiResponse {

    @SerializedName("Result")
    @Expose
    var result: Result? = null

    inner class Result {
        @SerializedName("statusCode")
        @Expose
        var code: Int = 0

        @SerializedName("deviceId")
        @Expose
        var deviceId: String? = null

        @SerializedName("hotelName")
        @Expose
        var hotelName: String? = null

        @SerializedName("processId")
        @Expose
        var processId: String? = null

        @SerializedName("resultStatusFlag")
        @Expose
        var resultFlag: String? = null

        @SerializedName("resultKeyStatus")
        @Expose
        var resultKeyStatus: String? = null

        @SerializedName("token")
        @Expose
        var token: String? = null

        @SerializedName("mobileKeyType")
        @Expose
        var type: String? = null

        /**
         * A null status makes each of these checks false, since Kotlin's nullable equals returns
         * false against a non-null string.
         */
        val isIssuedOrShared: Boolean
            get() = resultKeyStatus.equals("issued", true) || resultKeyStatus.equals("shared", true)

        /**
         * Ownership reads the key type, not the status: issue means owner.
         */
        val isOwner: Boolean
            get() = type.equals("issue", true)

        val isReissued: Boolean
            get() = resultKeyStatus.equals("pre-registration", true)
    }
}
