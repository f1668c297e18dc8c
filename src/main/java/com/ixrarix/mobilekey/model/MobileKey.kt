package com.ixrarix.mobilekey.model

import com.legic.mobile.sdk.api.types.NeonFile

import java.util.Date

/**
 * Data Model Class for Mobile Key
 *
 * @param keyFile    Mobile key file
 * @param reservation  Reservation Id
 * @param room Assigned Room Number
 * @param checkIn    CheckIn date
 * @param checkOut   CheckOut date
 */
class MobileKey(val keyFile: NeonFile, 
                var reservation: String, 
                var room: String, 
                var checkIn: Date,
                var checkOut: Date) {
    /**
     * Expired only once checkout lies strictly before now; a key whose checkout equals the current
     * millisecond still counts as valid.
     */
    val isExpired: Boolean
        get() = checkOut.time < Date().time

    /**
     * The key file is left out, so this text never carries key file contents.
     */
    override fun toString(): String {
        return "MobileKey{" +
                "Reservation='" + reservation + '\'' +
                ", Room='" + room + '\'' +
                ", CheckIn=" + checkIn +
                ", CheckOut=" + checkOut +
                '}'
    }
}
