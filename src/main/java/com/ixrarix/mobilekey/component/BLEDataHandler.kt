package com.ixrarix.mobilekey.component

import logging.AppLogger

/**
 * Decodes an LC message a door reader sent over BLE (readerLcMessageEvent).
 *
 * The exchange with the reader: once the reader has read the key file, the app sends it an access
 * request, `[0x00, 0x01, 0x01]` (type [TYPE_ACCESS_REQUEST], protocol version 1, 0x01 = open). The
 * reader answers with an access result:
 *
 * | byte | meaning                                                        |
 * |------|----------------------------------------------------------------|
 * | 0    | message type, [TYPE_ACCESS_RESULT] (0x01)                      |
 * | 1    | result, [RESULT_GRANTED] (0x01) = granted, anything else = refused |
 * | 2..  | reserved, ignored                                              |
 *
 * Any other message (another type, or shorter than two bytes) does not grant access.
 */
class BLEDataHandler(private val message: ByteArray) {

    fun isAccessGranted(): Boolean {
        if (message.size < 2 || message[0] != TYPE_ACCESS_RESULT) {
            AppLogger.warning("## BLE_DATA not an access result : ${toHex()}")
            return false
        }
        val granted = message[1] == RESULT_GRANTED
        AppLogger.debug("## BLE_DATA access result : ${toHex()} -> ${if (granted) "granted" else "refused"}")
        return granted
    }

    private fun toHex(): String = message.joinToString(" ") { String.format("%02X", it) }

    companion object {
        /** App -> reader: the access request sent after the reader read the key file. */
        const val TYPE_ACCESS_REQUEST: Byte = 0x00

        /** Reader -> app: the access result. */
        const val TYPE_ACCESS_RESULT: Byte = 0x01

        const val RESULT_GRANTED: Byte = 0x01
        const val RESULT_REFUSED: Byte = 0x00
    }
}
