/*
 * Carries a mobile key outcome as a Type plus an optional integer code, where code is meant to
 * hold one of the companion's request constants. Equality, hashCode and toString look at type
 * alone. For example, MobileKeyEvent(ERROR, 1001) equals MobileKeyEvent(ERROR, 1013), and both
 * print as MobileKeyEvent(type=ERROR).
 */
package com.ixrarix.mobilekey.component

data class MobileKeyEvent(var type: Type) {
    /**
     * code sits outside the primary constructor, so the data class's copy() does not carry it
     * over. A copy always starts with code 0.
     */
    var code = 0

    constructor(type: Type, code: Int) : this(type) {
        this.code = code
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MobileKeyEvent) return false
        return (this.type == other.type)
    }

    /**
     * type is a var and is the only input to the hash, so changing it on an event held in a
     * hash-based set or map breaks lookups.
     */
    override fun hashCode(): Int = type.hashCode()

    override fun toString(): String = "MobileKeyEvent(type=$type)"

    enum class Type {
        WAIT,

        SUCCESS_AUTH_KEY,
        SUCCESS,
        SUCCESS_CHECKOUT,

        DOOR_OPEN,
        DOOR_ERROR,

        KEY_STATUS_NONE,
        KEY_STATUS_ISSUED,
        KEY_STATUS_REISSUED,

        ERROR,
    }

    companion object {
        const val LOGIN = 1000
        const val DEVICE_REGISTER = 1001
        const val DEVICE_RESULT = 1002

        const val GUEST_KEY_DOWNLOAD = 1003
        const val GUEST_KEY_DOWNLOAD_RESULT = 1004
        const val CHECK_MOBILEKEY_STATUS_RESULT = 1005

        const val DELETE_MOBILEKEY = 1010
        const val CHECKOUT_GUEST = 1011
        const val SHARED_KEY_LIST = 1012
        const val SEND_SMS = 1013

        const val INITIATE_REGISTRATION = 2001
        const val REGISTER = 2002
        const val SYNCHRONIZE = 2003
    }
}
