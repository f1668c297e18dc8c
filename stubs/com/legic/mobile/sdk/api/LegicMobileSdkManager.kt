/*
 * Stand-in for the LEGIC mobile SDK's manager: the device side of the mobile key. One per process
 * (getInstance). It registers the device with the in-memory back end (LegicBackend) using the
 * token the hotel's server obtained there, keeps the device's local key files in line with what
 * the back end deployed to it (synchronizeWithBackend), keeps which RF interface and which files
 * are active, and passes LC messages between the app and a door reader (DoorReader). Every answer
 * goes to the registered listeners on the Android main looper, as the real SDK delivers them to
 * the UI. Nothing is persisted: the state lives as long as the process (resetStandIn clears it).
 */
package com.legic.mobile.sdk.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.legic.mobile.sdk.api.exception.SdkException
import com.legic.mobile.sdk.api.listener.BackendEventListener
import com.legic.mobile.sdk.api.listener.LcMessageEventListener
import com.legic.mobile.sdk.api.listener.NeonFileEventListener
import com.legic.mobile.sdk.api.listener.ReaderEventListener
import com.legic.mobile.sdk.api.listener.SdkEventListener
import com.legic.mobile.sdk.api.types.AddressingMode
import com.legic.mobile.sdk.api.types.LcConfirmationMethod
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.NeonFile
import com.legic.mobile.sdk.api.types.NeonFileDefaultMode
import com.legic.mobile.sdk.api.types.RfInterface
import com.legic.mobile.sdk.api.types.RfInterfaceState
import com.legic.mobile.sdk.api.types.SdkStatus
import com.legic.mobile.sdk.standin.DoorReader
import com.legic.mobile.sdk.standin.LegicBackend
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class LegicMobileSdkManager private constructor() {

    private val lock = Any()

    private val backendListeners = CopyOnWriteArrayList<BackendEventListener>()
    private val readerListeners = CopyOnWriteArrayList<ReaderEventListener>()
    private val neonFileListeners = CopyOnWriteArrayList<NeonFileEventListener>()
    private val lcMessageListeners = CopyOnWriteArrayList<LcMessageEventListener>()
    private val sdkListeners = CopyOnWriteArrayList<SdkEventListener>()

    /** Set by initiateRegistrationWithBackend, used by registerWithBackend. */
    private var pendingDeviceId: String? = null

    /** The device id this device is registered under at the back end. */
    private var registeredDeviceId: String? = null

    /** The device's local key files by file id, as of the last synchronisation. */
    private val localFiles = LinkedHashMap<String, NeonFile>()

    private val activeInterfaces = HashSet<RfInterface>()
    private val activeFileIds = HashSet<String>()
    private val defaultFileIds = HashMap<NeonFileDefaultMode, String>()

    /** The door reader connected to the device, if any. */
    private var readerSession: ReaderSession? = null

    private class ReaderSession(val reader: DoorReader, val rf: RfInterface, val connectionId: UUID)

    // ---- listeners ----

    fun registerForBackendEvents(listener: BackendEventListener) {
        backendListeners.addIfAbsent(listener)
    }

    fun registerForReaderEvents(listener: ReaderEventListener) {
        readerListeners.addIfAbsent(listener)
    }

    fun registerForNeonFileEvents(listener: NeonFileEventListener) {
        neonFileListeners.addIfAbsent(listener)
    }

    fun registerForLcMessageEvents(listener: LcMessageEventListener) {
        lcMessageListeners.addIfAbsent(listener)
    }

    fun registerForSdkEvents(listener: SdkEventListener) {
        sdkListeners.addIfAbsent(listener)
    }

    /** Removes [listener] from every kind of event it was registered for. */
    fun unregisterAnyEvents(listener: Any) {
        backendListeners.remove(listener)
        readerListeners.remove(listener)
        neonFileListeners.remove(listener)
        lcMessageListeners.remove(listener)
        sdkListeners.remove(listener)
    }

    // ---- back end ----

    /** The stand-in device has a BLE radio that can act as a peripheral, and no NFC. */
    @Throws(SdkException::class)
    fun isRfInterfaceHardwareSupported(rf: RfInterface): Boolean = rf in SUPPORTED_INTERFACES

    /**
     * Starts registering this device with the back end under [deviceId]. Answered by
     * backendRegistrationInitializedEvent; the registration completes with registerWithBackend.
     */
    fun initiateRegistrationWithBackend(deviceId: String?, confirmationMethod: LcConfirmationMethod) {
        val status = synchronized(lock) {
            if (deviceId.isNullOrBlank()) {
                pendingDeviceId = null
                SdkStatus.sdkError(SdkStatus.Error.INVALID_DATA, "no device id to register ($confirmationMethod)")
            } else {
                pendingDeviceId = deviceId
                SdkStatus.success()
            }
        }
        deliverBackend { it.backendRegistrationInitializedEvent(status) }
    }

    /**
     * Completes the registration started by initiateRegistrationWithBackend: the back end accepts
     * it only with the token it issued for that device id. Answered by
     * backendRegistrationFinishedEvent. A device registered under a new id drops the files and
     * activations of its former registration.
     */
    fun registerWithBackend(token: String?) {
        post {
            val status = synchronized(lock) {
                val deviceId = pendingDeviceId
                when {
                    deviceId == null ->
                        SdkStatus.sdkError(SdkStatus.Error.NOT_REGISTERED, "registration was not initiated")
                    token.isNullOrEmpty() ->
                        SdkStatus.sdkError(SdkStatus.Error.INVALID_DATA, "no registration token")
                    !LegicBackend.confirmRegistration(deviceId, token) ->
                        SdkStatus.backendError(SdkStatus.Error.REGISTRATION_REJECTED, 401, "token rejected for device $deviceId")
                    else -> {
                        if (registeredDeviceId != deviceId) {
                            localFiles.clear()
                            activeFileIds.clear()
                            defaultFileIds.clear()
                        }
                        registeredDeviceId = deviceId
                        pendingDeviceId = null
                        SdkStatus.success()
                    }
                }
            }
            backendListeners.forEach { it.backendRegistrationFinishedEvent(status) }
        }
    }

    val isRegisteredToBackend: Boolean
        get() = synchronized(lock) { registeredDeviceId?.let { LegicBackend.isRegistered(it) } ?: false }

    /**
     * Brings the local files in line with what the back end has deployed to this device: files
     * deployed since add, removed ones go (and stop being active). Answered by
     * backendSynchronizeStartEvent, backendNeonFileChangedEvent for each file added or removed,
     * then backendSynchronizeDoneEvent.
     */
    @Throws(SdkException::class)
    fun synchronizeWithBackend() {
        requireRegistered()
        post { backendListeners.forEach { it.backendSynchronizeStartEvent() } }
        post {
            val changed = ArrayList<NeonFile>()
            val status = synchronized(lock) {
                val deviceId = registeredDeviceId
                if (deviceId == null || !LegicBackend.isRegistered(deviceId)) {
                    SdkStatus.backendError(SdkStatus.Error.NOT_REGISTERED, 404, "device is not registered")
                } else {
                    val remote = LegicBackend.deployedNeonFiles(deviceId).associateBy { it.fileId }
                    localFiles.values.filter { it.fileId !in remote }.forEach {
                        forgetLocalFile(it.fileId)
                        changed.add(it)
                    }
                    remote.values.filter { it.fileId !in localFiles }.forEach {
                        localFiles[it.fileId] = it
                        changed.add(it)
                    }
                    SdkStatus.success()
                }
            }
            changed.forEach { file -> backendListeners.forEach { it.backendNeonFileChangedEvent(file) } }
            backendListeners.forEach { it.backendSynchronizeDoneEvent(status) }
        }
    }

    /** The device's local key files as of the last synchronisation. */
    @Throws(SdkException::class)
    fun getAllNeonFiles(): List<NeonFile> {
        requireRegistered()
        return synchronized(lock) { localFiles.values.toList() }
    }

    /**
     * Removes [file] from the device and asks the back end to withdraw it, so a later
     * synchronisation does not bring it back. Answered by backendRequestRemoveNeonFileDoneEvent.
     */
    @Throws(SdkException::class)
    fun requestRemoveNeonFile(file: NeonFile) {
        requireRegistered()
        val status = synchronized(lock) {
            if (file.fileId in localFiles) {
                forgetLocalFile(file.fileId)
                registeredDeviceId?.let { LegicBackend.removeNeonFile(it, file.fileId) }
                SdkStatus.success()
            } else {
                SdkStatus.sdkError(SdkStatus.Error.FILE_NOT_DEPLOYED, "$file is not on the device")
            }
        }
        deliverBackend { it.backendRequestRemoveNeonFileDoneEvent(status) }
    }

    // ---- activation ----

    /** Switches [rf] on or off; answered by rfInterfaceChangeEvent when the state changed. */
    @Throws(SdkException::class)
    fun setRfInterfaceActive(rf: RfInterface, active: Boolean) {
        if (rf !in SUPPORTED_INTERFACES) {
            throw SdkException(SdkStatus.sdkError(SdkStatus.Error.INTERFACE_NOT_SUPPORTED, "$rf is not supported"))
        }
        val changed = synchronized(lock) { if (active) activeInterfaces.add(rf) else activeInterfaces.remove(rf) }
        if (changed) {
            val state = if (active) RfInterfaceState.ACTIVATED else RfInterfaceState.DEACTIVATED
            post { sdkListeners.forEach { it.rfInterfaceChangeEvent(rf, state) } }
        }
        if (!active) {
            // A reader cannot stay connected over a switched-off interface.
            synchronized(lock) { readerSession?.takeIf { it.rf == rf }?.reader }?.let { disconnectReader(it) }
        }
    }

    fun isRfInterfaceActive(rf: RfInterface): Boolean = synchronized(lock) { rf in activeInterfaces }

    /** Makes a local file readable by readers (or not). Only files on the device can be activated. */
    @Throws(SdkException::class)
    fun setNeonFileActive(file: NeonFile?, active: Boolean) {
        synchronized(lock) {
            val id = requireFile(file, active)
            if (active) activeFileIds.add(id) else activeFileIds.remove(id)
        }
    }

    fun isNeonFileActive(file: NeonFile): Boolean = synchronized(lock) { file.fileId in activeFileIds }

    /** Makes [file] the one a reader reads first for [mode] (or stops it being that). */
    @Throws(SdkException::class)
    fun setNeonFileDefaultActive(file: NeonFile?, mode: NeonFileDefaultMode, active: Boolean) {
        synchronized(lock) {
            val id = requireFile(file, active)
            if (active) defaultFileIds[mode] = id else if (defaultFileIds[mode] == id) defaultFileIds.remove(mode)
        }
    }

    fun isNeonFileDefaultActive(file: NeonFile, mode: NeonFileDefaultMode): Boolean =
        synchronized(lock) { defaultFileIds[mode] == file.fileId }

    // ---- readers ----

    /**
     * Sends [message] to the reader connected on [rf]. The reader answers, if at all, with
     * readerLcMessageEvent.
     */
    @Throws(SdkException::class)
    fun sendLcMessageToReader(message: ByteArray, mode: LcMessageMode, rf: RfInterface) {
        val session = synchronized(lock) {
            if (rf !in activeInterfaces) {
                throw SdkException(SdkStatus.sdkError(SdkStatus.Error.INTERFACE_NOT_ACTIVE, "$rf is not active"))
            }
            readerSession?.takeIf { it.rf == rf }
                ?: throw SdkException(SdkStatus.sdkError(SdkStatus.Error.NO_READER_CONNECTED, "no reader on $rf"))
        }
        val copy = message.copyOf()
        post { session.reader.receiveFromDevice(copy, mode) }
    }

    // ---- stand-in only: the door reader's side of the radio link (used by DoorReader) ----

    /**
     * The file a reader in range on [rf] can read: none unless [rf] is active; then the active
     * LC-project default file, else the first active file.
     */
    internal fun fileInReaderField(rf: RfInterface): NeonFile? = synchronized(lock) {
        if (rf !in activeInterfaces) return null
        val defaultId = defaultFileIds[NeonFileDefaultMode.LC_PROJECT_DEFAULT]?.takeIf { it in activeFileIds }
        val id = defaultId ?: localFiles.keys.firstOrNull { it in activeFileIds }
        id?.let { localFiles[it] }
    }

    /**
     * [reader] comes into range on [rf]: it connects and reads the file in its field
     * (readerConnectEvent, readerReadNeonFileEvent). Returns that file, or null (and nothing
     * happens) when no file can be read.
     */
    internal fun connectReader(reader: DoorReader, rf: RfInterface): NeonFile? {
        val (file, session) = synchronized(lock) {
            val file = fileInReaderField(rf) ?: return null
            val session = ReaderSession(reader, rf, UUID.randomUUID())
            readerSession = session
            file to session
        }
        post {
            readerListeners.forEach {
                it.readerConnectEvent(rf.ordinal.toLong(), AddressingMode.DEFAULT, 0, session.connectionId, rf)
            }
            neonFileListeners.forEach { it.readerReadNeonFileEvent(file, rf) }
        }
        return file
    }

    /**
     * A reader sends [message] to the app over [rf] (readerLcMessageEvent). A reader only reaches
     * the app while [rf] and a key file are active; false when the message was not delivered.
     */
    internal fun deliverLcMessageFromReader(message: ByteArray, mode: LcMessageMode, rf: RfInterface): Boolean {
        if (fileInReaderField(rf) == null) return false
        val copy = message.copyOf()
        post { lcMessageListeners.forEach { it.readerLcMessageEvent(copy, mode, rf) } }
        return true
    }

    /** [reader] goes away (readerDisconnectEvent) if it was connected. */
    internal fun disconnectReader(reader: DoorReader) {
        val session = synchronized(lock) {
            val session = readerSession?.takeIf { it.reader === reader } ?: return
            readerSession = null
            session
        }
        post { readerListeners.forEach { it.readerDisconnectEvent(session.connectionId, session.rf) } }
    }

    // ---- internals ----

    @Throws(SdkException::class)
    private fun requireRegistered() {
        if (!isRegisteredToBackend) {
            throw SdkException(SdkStatus.sdkError(SdkStatus.Error.NOT_REGISTERED, "device is not registered to the back end"))
        }
    }

    /** The file's id; activating needs the file on the device, deactivating only a file. */
    private fun requireFile(file: NeonFile?, activating: Boolean): String {
        if (file == null) throw SdkException(SdkStatus.sdkError(SdkStatus.Error.INVALID_DATA, "no file"))
        if (activating && file.fileId !in localFiles) {
            throw SdkException(SdkStatus.sdkError(SdkStatus.Error.FILE_NOT_DEPLOYED, "$file is not on the device"))
        }
        return file.fileId
    }

    private fun forgetLocalFile(fileId: String) {
        localFiles.remove(fileId)
        activeFileIds.remove(fileId)
        defaultFileIds.values.removeAll { it == fileId }
    }

    private fun deliverBackend(event: (BackendEventListener) -> Unit) {
        post { backendListeners.forEach(event) }
    }

    /** Events reach the app on the main looper, after the call that caused them has returned. */
    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun clear() {
        synchronized(lock) {
            pendingDeviceId = null
            registeredDeviceId = null
            localFiles.clear()
            activeInterfaces.clear()
            activeFileIds.clear()
            defaultFileIds.clear()
            readerSession = null
        }
        backendListeners.clear()
        readerListeners.clear()
        neonFileListeners.clear()
        lcMessageListeners.clear()
        sdkListeners.clear()
    }

    companion object {
        private val SUPPORTED_INTERFACES = setOf(RfInterface.BLE_PERIPHERAL)

        @Volatile
        private var instance: LegicMobileSdkManager? = null

        /**
         * The process's manager. The real SDK needs the application context; the stand-in keeps
         * its state in memory and does not use it.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): LegicMobileSdkManager =
            instance ?: synchronized(this) { instance ?: LegicMobileSdkManager().also { instance = it } }

        /**
         * Stand-in only, for tests: forgets the device's registration, local files, activations,
         * connected reader and listeners, as a fresh install would have none.
         */
        @JvmStatic
        fun resetStandIn() {
            instance?.clear()
        }
    }
}
