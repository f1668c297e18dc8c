/*
 * Stand-in for the LEGIC mobile SDK: changes of the device's RF interfaces. Delivered on the main
 * looper.
 */
package com.legic.mobile.sdk.api.listener

import com.legic.mobile.sdk.api.types.AddressingMode
import com.legic.mobile.sdk.api.types.RfInterface
import com.legic.mobile.sdk.api.types.RfInterfaceState

interface SdkEventListener {
    /** setRfInterfaceActive switched [intf] to [state]. */
    fun rfInterfaceChangeEvent(intf: RfInterface, state: RfInterfaceState)

    fun rfInterfaceActivatedEvent(identifier: Long, mode: AddressingMode, intf: RfInterface)

    fun rfInterfaceDeactivatedEvent(identifier: Long, mode: AddressingMode, intf: RfInterface)
}
