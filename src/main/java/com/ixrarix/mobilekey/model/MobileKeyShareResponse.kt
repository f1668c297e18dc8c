/*
 * Maps the reply to a share request: two counters and a list of keys already shared, each naming
 * the recipient, room and reservation.
 */
package com.ixrarix.mobilekey.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MobileKeyShareResponse {

    /**
     * The JSON keys spell shere, so the names must stay as written for Gson to fill these fields;
     * a missing count stays 0.
     */
    @SerializedName("shereableCurrentCount")
    @Expose
    var shareableCount: Int = 0

    @SerializedName("shereableTotalCount")
    @Expose
    var totalCount: Int = 0

    /**
     * Stays null when the reply has no ResultList.
     */
    @SerializedName("ResultList")
    @Expose
    var sharedKeys: List<SharedKey>? = null

    inner class SharedKey {
        @SerializedName("keyStatus")
        @Expose
        var status: String? = null

        @SerializedName("sharedFirstName")
        @Expose
        var firstName: String? = null

        @SerializedName("sharedLastName")
        @Expose
        var lastName: String? = null

        @SerializedName("shereMobileNumber")
        @Expose
        var phoneNumber: String? = null

        @SerializedName("processId")
        @Expose
        var processId: String? = null

        @SerializedName("reservationNo")
        @Expose
        var reservationId: String? = null

        @SerializedName("roomNumber")
        @Expose
        var roomNumber: String? = null
    }
}
