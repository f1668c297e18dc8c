/*
 * Stand-in for the LEGIC mobile SDK: the radio interfaces a reader can reach the device on. The
 * stand-in device supports BLE_PERIPHERAL only (see LegicMobileSdkManager.isRfInterfaceHardwareSupported).
 */
package com.legic.mobile.sdk.api.types

enum class RfInterface {
    BLE_PERIPHERAL,
    NFC_HCE
}
