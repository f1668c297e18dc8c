/*
 * Stand-in for the LEGIC mobile SDK: how a reader addressed this device when it connected over an
 * RF interface. The app only logs its name.
 */
package com.legic.mobile.sdk.api.types

enum class AddressingMode {
    DEFAULT
}
