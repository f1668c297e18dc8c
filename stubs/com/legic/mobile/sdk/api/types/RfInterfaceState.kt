/*
 * Stand-in for the LEGIC mobile SDK: the state an RF interface changed to, as reported by
 * SdkEventListener.rfInterfaceChangeEvent.
 */
package com.legic.mobile.sdk.api.types

enum class RfInterfaceState {
    ACTIVATED,
    DEACTIVATED
}
