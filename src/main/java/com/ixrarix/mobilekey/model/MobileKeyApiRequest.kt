/*
 * Builds the JSON request body for the mobile key API. Each constructor fills a different subset
 * of fields, and Gson by default leaves the null ones out of the output. The credentials
 * constructor reads both values from string resources. The other three constructors chain to a
 * private constructor that sets only the language. The result flag is set either by a constructor
 * or later by setRegistration, which overwrites it.
 */
package com.ixrarix.mobilekey.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import android.content.Context
import android.text.TextUtils

import res.R

class MobileKeyApiRequest {

    @SerializedName("username")
    @Expose
    var user: String? = null

    @SerializedName("password")
    @Expose
    var password: String? = null

    @SerializedName("languageCode")
    @Expose
    var language: String? = null

    @SerializedName("deviceId")
    @Expose
    var deviceId: String? = null

    @SerializedName("confirmationId")
    @Expose
    var reservationId: String? = null

    @SerializedName("hotelCode")
    @Expose
    var hotelCode: String? = null

    @SerializedName("resultStatusFlag")
    @Expose
    var result: String? = null

    @SerializedName("processId")
    @Expose
    var processId: String? = null

    constructor(context: Context) {
        user = context.getString(R.string.apiUsername)
        password = context.getString(R.string.apiPassword)

    }

    private constructor(language: String?) {
        this.language = language
    }

    constructor(processId: String?, deviceId: String?, language: String?) : this(language) {
        this.processId = processId
        this.deviceId = deviceId
    }

    /**
     * Any checkout value other than 0 or 100 sets neither result nor hotelCode; with 0, hotelCode
     * stays null.
     */
    constructor(deviceId: String?, reservationId: String?, checkout: Int, language: String?) : this(language) {
        this.deviceId = deviceId
        this.reservationId = reservationId
        // 0 reports the key as checked out, 100 selects the LTWO hotel code
        when (checkout) {
            0 -> result = "checked-out"
            100 -> hotelCode = "LTWO"
        }
    }

    constructor(processId: String?, deviceId: String?, reservationId: String?, result: Boolean, owner: Boolean, language: String?) : this(language) {
        this.processId = processId
        this.deviceId = deviceId
        this.reservationId = reservationId
        // A failed result gives failed_issued whatever owner is; only a success picks between
        // issued and shared.
        this.result = when {
            !result -> "failed_issued"
            owner -> "issued"
            else -> "shared"
        }
    }

    fun isUsedProcessId(processId: String?): Boolean {
        // Null or empty input gives false, and the match ignores case, so ABC matches abc.
        return !TextUtils.isEmpty(processId) && this.processId.equals(processId, true)
    }

    fun setRegistration(success: Boolean) {
        result = if (success) "registration" else "failed_registration"
    }
}
