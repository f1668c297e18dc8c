/*
 * Stand-in for the LEGIC mobile SDK: a connected reader read or wrote a neon file (or sub file)
 * of the device. Delivered on the main looper.
 */
package com.legic.mobile.sdk.api.listener

import com.legic.mobile.sdk.api.types.NeonFile
import com.legic.mobile.sdk.api.types.NeonSubFile
import com.legic.mobile.sdk.api.types.RfInterface

interface NeonFileEventListener {
    /** A reader connected on [rf] read [file]; it now waits for the app's LC message. */
    fun readerReadNeonFileEvent(file: NeonFile, rf: RfInterface)

    fun readerWriteNeonFileEvent(file: NeonFile, rf: RfInterface)

    fun readerReadNeonSubFileEvent(file: NeonSubFile, parentFile: NeonFile, rf: RfInterface)

    fun readerWriteNeonSubFileEvent(file: NeonSubFile, parentFile: NeonFile, rf: RfInterface)
}
