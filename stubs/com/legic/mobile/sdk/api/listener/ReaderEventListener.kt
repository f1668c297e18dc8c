/*
 * Stand-in for the LEGIC mobile SDK: a reader's connection to the device. Delivered on the main
 * looper.
 */
package com.legic.mobile.sdk.api.listener

import com.legic.mobile.sdk.api.types.AddressingMode
import com.legic.mobile.sdk.api.types.ReaderFoundReport
import com.legic.mobile.sdk.api.types.RfInterface
import com.legic.mobile.sdk.api.types.SdkStatus
import java.util.UUID

interface ReaderEventListener {
    fun readerPasswordRequestEvent(data: ByteArray, rf: RfInterface)

    fun readerReceivedReaderFoundReportEvent(report: ReaderFoundReport?)

    /** A reader connected on [rf]; [connectionId] names the connection until it disconnects. */
    fun readerConnectEvent(interfaceId: Long, addressingMode: AddressingMode?, connectionType: Int, connectionId: UUID?, rf: RfInterface)

    fun readerDisconnectEvent(interfaceId: UUID?, interf: RfInterface)

    fun readerConnectFailedEvent(status: SdkStatus?, interf: UUID?, rf: RfInterface)
}
