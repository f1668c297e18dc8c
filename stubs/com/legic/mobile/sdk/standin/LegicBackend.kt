/*
 * Stand-in for the LEGIC mobile SDK's back end (LEGIC Connect), kept in memory in this process.
 * The mobile-key server stand-in asks it for a device's registration token and deploys or removes
 * key files (neon files) for a device; the device side (LegicMobileSdkManager) registers with the
 * token and synchronises its local files with what is deployed here. Devices are LEGIC device ids
 * (MobileKeyUtil.getLegicDeviceId of the app's device id). Thread-safe: the server calls it from
 * its HTTP threads, the device from the main thread.
 */
package com.legic.mobile.sdk.standin

import com.legic.mobile.sdk.api.types.NeonFile
import java.util.UUID

object LegicBackend {

    private val lock = Any()

    /** Device id -> the registration token issued for it and not used yet. */
    private val pendingTokens = HashMap<String, String>()

    /** Device ids that completed registration with a token. */
    private val registeredDevices = HashSet<String>()

    /** Device id -> its deployed files, by file id, in deployment order. */
    private val deployed = HashMap<String, LinkedHashMap<String, NeonFile>>()

    /** Numbers the file ids; never reset, so a file id stays unique in the process. */
    private var fileCounter = 0

    /**
     * Issues a registration token for [deviceId] (replacing any earlier unused one). The device
     * completes its registration by presenting it through registerWithBackend.
     */
    fun issueRegistrationToken(deviceId: String): String = synchronized(lock) {
        val token = UUID.randomUUID().toString()
        pendingTokens[deviceId] = token
        token
    }

    /** Device side: registers [deviceId] when [token] is the one issued for it. The token is then used up. */
    internal fun confirmRegistration(deviceId: String, token: String): Boolean = synchronized(lock) {
        if (pendingTokens[deviceId] != token) return false
        pendingTokens.remove(deviceId)
        registeredDevices.add(deviceId)
        true
    }

    fun isRegistered(deviceId: String): Boolean = synchronized(lock) { deviceId in registeredDevices }

    /**
     * Deploys a new key file to a registered device and returns it, or null when [deviceId] is not
     * registered. The device receives it with its next synchronisation.
     */
    fun deployNeonFile(deviceId: String, displayName: String, metaData: Map<String, String>): NeonFile? = synchronized(lock) {
        if (deviceId !in registeredDevices) return null
        fileCounter++
        val file = NeonFile("neon-$fileCounter", displayName, metaData)
        deployed.getOrPut(deviceId) { LinkedHashMap() }[file.fileId] = file
        file
    }

    /** Removes one deployed file of [deviceId]; false when it was not deployed there. */
    fun removeNeonFile(deviceId: String, fileId: String): Boolean = synchronized(lock) {
        deployed[deviceId]?.remove(fileId) != null
    }

    /** Removes every file deployed to [deviceId] and returns how many there were. */
    fun removeAllNeonFiles(deviceId: String): Int = synchronized(lock) {
        deployed.remove(deviceId)?.size ?: 0
    }

    fun deployedNeonFiles(deviceId: String): List<NeonFile> = synchronized(lock) {
        deployed[deviceId]?.values?.toList() ?: emptyList()
    }

    /** Stand-in only, for tests: forgets every token, registration and deployment. */
    fun reset() = synchronized(lock) {
        pendingTokens.clear()
        registeredDevices.clear()
        deployed.clear()
    }
}
