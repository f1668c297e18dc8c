/*
 * Carries the JSON body that shares a key. All six fields are non-null and must be given at
 * construction, and several JSON names differ from the Kotlin names, such as targetPhone for
 * phoneNumber.
 */
package com.ixrarix.mobilekey.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MobileKeyShareRequest(
        @SerializedName("deviceId") @Expose
        var deviceId: String,

        @SerializedName("reservationNo") @Expose
        var reservationId: String,

        @SerializedName("firstName") @Expose
        var firstName: String,

        @SerializedName("lastName") @Expose
        var lastName: String,

        @SerializedName("targetPhone") @Expose
        var phoneNumber: String,

        @SerializedName("smsSendLang") @Expose
        var language: String)
