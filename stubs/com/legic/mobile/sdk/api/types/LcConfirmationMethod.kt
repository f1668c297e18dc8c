/*
 * Stand-in for the LEGIC mobile SDK: how the back end confirms a device registration. The app
 * registers with NONE (the registration token from its server is the only proof).
 */
package com.legic.mobile.sdk.api.types

enum class LcConfirmationMethod {
    NONE
}
