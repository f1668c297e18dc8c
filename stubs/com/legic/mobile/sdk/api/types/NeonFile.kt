/*
 * Stand-in for the LEGIC mobile SDK: a neon file (a key file) the back end deploys to a device.
 * It is identified by fileId; displayName is what the issuer named it, and metaData holds the
 * text entries the issuer wrote into it (for the hotel's keys: reservation, room, check-in and
 * check-out, see MobileKeyUtil). Two NeonFile objects with the same fileId are the same file.
 */
package com.legic.mobile.sdk.api.types

class NeonFile(
    val fileId: String,
    val displayName: String,
    metaData: Map<String, String>
) {
    val metaData: Map<String, String> = LinkedHashMap(metaData)

    override fun equals(other: Any?): Boolean = other is NeonFile && other.fileId == fileId

    override fun hashCode(): Int = fileId.hashCode()

    override fun toString(): String = "NeonFile(fileId=$fileId, displayName=$displayName)"
}
