/*
 * Stand-in for the LEGIC mobile SDK: LC messages between a reader and the app. Delivered on the
 * main looper.
 */
package com.legic.mobile.sdk.api.listener

import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.RfInterface

interface LcMessageEventListener {
    fun readerAddedLcMessageEvent(request: Int, rf: RfInterface)

    /** A reader sent [message] to the app over [rfi]. */
    fun readerLcMessageEvent(message: ByteArray, lcMessageMode: LcMessageMode, rfi: RfInterface)

    fun readerLcMessagePollingEvent(request: LcMessageMode, interf: RfInterface)
}
