/*
 * Stand-in for the LEGIC mobile SDK: how an LC message between the app and a reader is protected.
 */
package com.legic.mobile.sdk.api.types

enum class LcMessageMode {
    ENCRYPTED_MACED_FILE_KEYS
}
