/*
 * Follows the same pattern as MobileKeyEvent for key info results: a Type and a code that defaults
 * to 0. Equality, hashing and toString use type only, and copy() resets code to 0.
 */
package com.ixrarix.mobilekey.component

data class MobileKeyInfoEvent(var type: Type) {
    var code = 0

    constructor(type: Type, code: Int) : this(type) {
        this.code = code
    }

    enum class Type {
        WAIT,
        AUTH_KEY_SUCCESS,
        AUTH_KEY_ERROR,
        KEY_STATUS_SUCCESS,
        KEY_STATUS_ERROR,
        KEY_SHARE_SUCCESS,
        KEY_SHARE_ERROR
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MobileKeyInfoEvent) return false
        return (this.type == other.type)
    }

    override fun hashCode(): Int = type.hashCode()

    override fun toString(): String = "MobileKeyInfoEvent(type=$type)"

    /**
     * These are plain vals, not const, so they are not compile-time constants the way
     * MobileKeyEvent's codes are.
     */
    companion object {
        val AUTH_KEY = 1000
        val KEY_SHARE = 1001
        val KEY_STATUS = 1012
    }
}
