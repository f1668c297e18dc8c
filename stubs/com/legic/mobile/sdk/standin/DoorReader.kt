/*
 * Stand-in for a LEGIC door reader talking to the device through the LEGIC mobile SDK (stand-in
 * only, there is no such class in the SDK). A test drives it:
 *   - present(): the reader comes into range. While the device's BLE interface and a key file are
 *     active it connects, reads that file (readerReadNeonFileEvent), waits for the app's LC message
 *     and answers it with an access result (readerLcMessageEvent), then disconnects. It grants
 *     access when the app sent an access request and the key is for this reader's room (any room
 *     when room is null) and inside its stay (check-in <= now <= check-out).
 *   - sendAccessResult(granted): the reader answers an access result at once, granted or refused.
 * A reader only reaches the app while the BLE interface and a key file are active; both return
 * false when nothing was delivered. Messages go out on the main looper like every SDK event.
 *
 * The LC messages follow the layout of the app's BLEDataHandler:
 *   app -> reader, access request: [0x00, version 0x01, 0x01 = open]
 *   reader -> app, access result:  [0x01, 0x01 = granted | 0x00 = refused]
 * The key file's metadata is the hotel's layout: "room", "checkIn", "checkOut"
 * (dates as yyyy-MM-dd'T'HH:mm:ssZ).
 */
package com.legic.mobile.sdk.standin

import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.NeonFile
import com.legic.mobile.sdk.api.types.RfInterface
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DoorReader(
    private val manager: LegicMobileSdkManager,
    private val room: String? = null,
    private val rf: RfInterface = RfInterface.BLE_PERIPHERAL
) {
    /** The file read by the connection in progress, if any. */
    @Volatile
    private var fileRead: NeonFile? = null

    /**
     * Comes into range of the device: connects and reads its active key file. The app's LC message
     * is answered with the access result. False when the reader could not read a file (BLE or key
     * file not active).
     */
    fun present(): Boolean {
        val file = manager.connectReader(this, rf) ?: return false
        fileRead = file
        return true
    }

    /** Answers an access result at once. False when the app could not be reached. */
    fun sendAccessResult(granted: Boolean): Boolean =
        manager.deliverLcMessageFromReader(accessResult(granted), LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rf)

    /** The app's LC message arrived (SDK sendLcMessageToReader). */
    internal fun receiveFromDevice(message: ByteArray, mode: LcMessageMode) {
        val file = fileRead ?: return
        fileRead = null
        val granted = isAccessRequest(message) && opens(file)
        manager.deliverLcMessageFromReader(accessResult(granted), mode, rf)
        manager.disconnectReader(this)
    }

    private fun isAccessRequest(message: ByteArray): Boolean =
        message.size >= 3 && message[0] == TYPE_ACCESS_REQUEST && message[2] == REQUEST_OPEN

    private fun opens(file: NeonFile): Boolean {
        val meta = file.metaData
        if (room != null && meta["room"] != room) return false
        val checkIn = parse(meta["checkIn"]) ?: return false
        val checkOut = parse(meta["checkOut"]) ?: return false
        val now = Date()
        return !now.before(checkIn) && !now.after(checkOut)
    }

    private fun parse(text: String?): Date? = try {
        text?.let { SimpleDateFormat(DATE_FORMAT, Locale.US).parse(it) }
    } catch (e: ParseException) {
        null
    }

    private fun accessResult(granted: Boolean): ByteArray =
        byteArrayOf(TYPE_ACCESS_RESULT, if (granted) RESULT_GRANTED else RESULT_REFUSED)

    companion object {
        private const val TYPE_ACCESS_REQUEST: Byte = 0x00
        private const val REQUEST_OPEN: Byte = 0x01
        private const val TYPE_ACCESS_RESULT: Byte = 0x01
        private const val RESULT_GRANTED: Byte = 0x01
        private const val RESULT_REFUSED: Byte = 0x00
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
    }
}
