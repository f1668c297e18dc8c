/*
 * Drives the mobile-key lifecycle on Android. It logs in to a REST backend, registers the device,
 * has the LEGIC SDK register and synchronize with its backend, reports the downloaded key or a
 * checkout back, and turns the key on at the door over BLE. Control alternates between Retrofit
 * callbacks and SDK listener events that this view model receives itself, so each step starts the
 * next from inside a callback: login, device registration, SDK registration, registration result,
 * key creation, synchronize, then key or checkout response. The steps share ids, the auth header
 * and the token through fields, and persist ids in Preferences so a later login can resume from
 * stored data. Every outcome is published as a MobileKeyEvent on one LiveData; mobileKeyInit must
 * run before the flow, and unregister detaches the listeners.
 */
package com.ixrarix.mobilekey.viewmodel

import android.app.Application
import android.text.TextUtils

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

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
import com.legic.mobile.sdk.api.types.NeonSubFile
import com.legic.mobile.sdk.api.types.ReaderFoundReport
import com.legic.mobile.sdk.api.types.RfInterface
import com.legic.mobile.sdk.api.types.RfInterfaceState
import com.legic.mobile.sdk.api.types.SdkErrorReason
import com.legic.mobile.sdk.api.types.SdkStatus
import com.ixrarix.mobilekey.api.MobileKeyRepository
import com.ixrarix.mobilekey.component.BLEDataHandler
import com.ixrarix.mobilekey.component.MobileKeyEvent
import com.ixrarix.mobilekey.model.MobileKey
import com.ixrarix.mobilekey.model.MobileKeyApiRequest
import com.ixrarix.mobilekey.model.MobileKeyApiResponse
import com.ixrarix.util.MobileKeyUtil
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.ixrarix.util.context
import com.ixrarix.util.isFoldalbe

import logging.AppLogger

import java.util.ArrayList
import java.util.UUID

import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements five SDK listener interfaces so the same object that starts each SDK action also
 * receives its result events; most reader and file events are only logged.
 */
class MobileKeyViewModel(application: Application) : AndroidViewModel(application), BackendEventListener, ReaderEventListener,
    NeonFileEventListener, SdkEventListener, LcMessageEventListener {

    private val repository: MobileKeyRepository = MobileKeyRepository()
    /**
     * Registration token from the device-registration response; it is stored before SDK
     * registration starts and handed to registerWithBackend when the SDK reports that registration
     * is initialized.
     */
    private var mToken: String? = null
    /**
     * Authorization header value from a successful login; every later backend call passes it, and
     * most of them dereference it with !!, so they throw if login has not succeeded first.
     */
    private var mAuth: String? = null
    /**
     * Ids shared by the flow steps: the device id comes from a QR request or Preferences, the
     * process id only from a request, and the reservation id from Preferences or the downloaded
     * key; resetKeyInformation clears all three.
     */
    private var mDeviceId: String? = null
    private var mProcessId: String? = null
    private var mReservationId: String? = null

    /**
     * Request currently being worked on: requestAuthKey registers it when not checking a key, the
     * reissue path reuses it, and responseDevice replaces it with the registration-result request.
     */
    private var mMobileKeyRequest: MobileKeyApiRequest? = null

    private var mCurrentLanguage: String? = null

    /**
     * Single stream of outcomes for the UI; it starts at WAIT and each step overwrites it, so
     * observers see the latest event.
     */
    private val _state = MutableLiveData<MobileKeyEvent>()
    /**
     * Set once at construction from isFoldalbe and not changed afterwards in this class.
     */
    private val _isFoldable: MutableLiveData<Boolean> = MutableLiveData()

    private var mobileKeyUtil : MobileKeyUtil

    init {
        _state.value = MobileKeyEvent(MobileKeyEvent.Type.WAIT)
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL INIT")
        _isFoldable.value = isFoldalbe()
        // The SDK manager is reached through this shared util; listener registration, synchronize
        // and key activation all go through it.
        mobileKeyUtil = MobileKeyUtil.getInstance(context)
        mCurrentLanguage = Utillity.getLanguage()
    }

    /**
     * Must be called before requestLogin, because SDK registration and synchronize results reach
     * this class only through the listeners registered here.
     */
    fun mobileKeyInit() {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL KEY_INIT")
        register()
    }

    private fun register() {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REGISTER")

        // All five event kinds are registered on the same manager; unregister removes them
        // together through unregisterAnyEvents.
        mobileKeyUtil.getLegicManager().run {
            registerForBackendEvents(this@MobileKeyViewModel)
            registerForReaderEvents(this@MobileKeyViewModel)
            registerForNeonFileEvents(this@MobileKeyViewModel)
            registerForLcMessageEvents(this@MobileKeyViewModel)
            registerForSdkEvents(this@MobileKeyViewModel)
        }
    }

    /**
     * A null request means login from stored data: the stored device and reservation ids are
     * loaded and the existing key is checked. A QR request is adopted and leads to device
     * registration unless its process was already completed here. mProcessId is not restored from
     * storage on the null path.
     */
    fun requestLogin(qrRes: MobileKeyApiRequest?) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_LOGIN - $qrRes")
        var fromDevice = false

        if (qrRes == null) {
            mDeviceId = Preferences.shared.getString("mobileKeyDeviceId")
            mReservationId = Preferences.shared.getString("mobileKeyReservationId")
            fromDevice = true
        } else {
            initMobileKeyReqeust(qrRes)

            // If the QR carries the process already completed on this device, the stored key is
            // checked, with the stored reservation id, instead of registering again.
            fromDevice = qrRes.isUsedProcessId(Preferences.shared.getString("mobileKeyProcessId"))
            if (fromDevice) mReservationId = Preferences.shared.getString("mobileKeyReservationId")
        }

        // fromDevice chooses between checking the stored key and registering; onlyAuthKey false
        // means the flow continues past login.
        requestAuthKey(fromDevice, false)
    }

    /**
     * Asks the backend for the stored key's status with the current device and reservation ids; it
     * needs mAuth from a prior login.
     */
    private fun requestKeyStatus() {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL KEY_STATUS")

        val request = MobileKeyApiRequest(mDeviceId, mReservationId,1, mCurrentLanguage)
        repository.requestKeyStatus(mAuth!!, request).enqueue(object : Callback<MobileKeyApiResponse> {
            override fun onFailure(call: Call<MobileKeyApiResponse?>, e: Throwable) {
                AppLogger.debug("## MOBILE_KEY_VIEWMODEL KEY_STATUS ERROR - ${e.message}")
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.CHECK_MOBILEKEY_STATUS_RESULT)
            }

            override fun onResponse(call: Call<MobileKeyApiResponse?>, response: Response<MobileKeyApiResponse?>) {
                if (response.isSuccessful) {
                    val mobileKeyStatus = response.body()?.result
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL KEY_STATUS - ${mobileKeyStatus?.resultKeyStatus}")

                    // A reissued key gets the new processId and a fresh random deviceId, and the
                    // device is registered again. With no pending request (login from stored
                    // data), a new request is made for it.
                    if (mobileKeyStatus?.isReissued == true) { // reissued
                        AppLogger.debug("## MOBILE_KEY_VIEWMODEL KEY_STATUS - REISSUED")

                        val procId = mobileKeyStatus.processId
                        (mMobileKeyRequest ?: MobileKeyApiRequest(procId, null, mCurrentLanguage)).run {
                            processId = procId
                            deviceId =  UUID.randomUUID().toString()

                            initMobileKeyReqeust(this)
                            requestRegistDevice(this)
                        }
                        // REISSUED is emitted right away, before the new device registration
                        // started above has finished.
                        _state.value = MobileKeyEvent(MobileKeyEvent.Type.KEY_STATUS_REISSUED)
                    } else if (mobileKeyStatus?.isIssuedOrShared == true) { // issued or shared
                        Preferences.shared.run {
                            putBoolean("mobileKeyOwner", mobileKeyStatus.isOwner)
                            putString("mobileKeyHotelName", mobileKeyStatus.hotelName)
                        }

                        _state.value = MobileKeyEvent(MobileKeyEvent.Type.KEY_STATUS_ISSUED)
                    } else {
                        // Any other status asks the SDK to synchronize; the outcome continues in
                        // backendSynchronizeDoneEvent, and an ERROR is emitted here only if the
                        // sync could not even start.
                        if (!requestSync()) _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.SYNCHRONIZE)
                    }
                } else {
                    if (response.code() == 400) {
                        // A 400 clears the stored ids and every local key before synchronizing.
                        // Since mProcessId is then null, a successful synchronize with a key
                        // download leads backendSynchronizeDoneEvent into the checkout response.
                        resetKeyInformation()
                        mobileKeyUtil.keyDeleteAll()
                        if (!requestSync()) _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.SYNCHRONIZE)
                    } else {
                        _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.CHECK_MOBILEKEY_STATUS_RESULT)
                    }
                }
            }
        })
    }

    /**
     * Sends a checkout for the given request. Success is only logged and emits no event; a network
     * failure or error response emits CHECKOUT_GUEST as an error.
     */
    fun requestCheckout(request: MobileKeyApiRequest) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_CHECKOUT - $request")

        repository.requestCheckOut(mAuth!!, request).enqueue(object : Callback<MobileKeyApiResponse> {
            override fun onFailure(call: Call<MobileKeyApiResponse?>, t: Throwable) {
                AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_CHECKOUT onFailure [1011]")
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.CHECKOUT_GUEST)
            }

            override fun onResponse(call: Call<MobileKeyApiResponse?>, response: Response<MobileKeyApiResponse?>) {
                if (response.isSuccessful) {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_CHECKOUT SUCCESS")
                } else {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_CHECKOUT ERROR [1011]")
                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.CHECKOUT_GUEST)
                }
            }
        })

    }

    /**
     * Exposed as read-only LiveData so observers cannot set values themselves.
     */
    fun isFoldable(): LiveData<Boolean> {
        return _isFoldable
    }

    fun getState(): LiveData<MobileKeyEvent> {
        return _state
    }

    override fun readerPasswordRequestEvent(data: ByteArray, rf: RfInterface) {
        AppLogger.debug("readerPasswordRequestEvent() = interface: $rf")
    }

    /* LEGIC MobileKey Event (REST API Connect) */
    override fun backendRegistrationInitializedEvent(status: SdkStatus) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL backendRegistrationInitializedEvent - $status")
        // Second half of SDK registration: initiateRegistrationWithBackend in requestRegistration
        // leads here, and the token saved in mToken completes it; the status is not checked first.
        mobileKeyUtil.getLegicManager().registerWithBackend(mToken)
    }

    override fun backendRegistrationFinishedEvent(status: SdkStatus) {
        AppLogger.debug("backendRegistrationFinishedDoneEvent() = status: $status")
        // On success the REST backend is told registration finished, with the current process and
        // device ids and the registration flag set; its success leads on to createMobileKey.
        if (status.isSuccess) {
            val req = MobileKeyApiRequest(mProcessId, mDeviceId, mCurrentLanguage)
            req.setRegistration(true)
            responseDevice(req)
        } else {
            // handleSdkErrors emits its own generic ERROR as well, so observers can receive two
            // ERROR events for one failure.
            handleSdkErrors(status)
            _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.REGISTER)
        }
    }

    override fun backendSynchronizeStartEvent() {
        AppLogger.debug("backendSynchronizeStartEvent()")
    }

    override fun backendSynchronizeDoneEvent(status: SdkStatus) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL backendSynchronizeDoneEvent - $status")
        if (status.isSuccess) {
            // A successful sync counts only once keyDownload reports true. An empty or null
            // process id means no issuance is pending, so the checkout is reported; otherwise the
            // downloaded key is. If getKey returns null, nothing is emitted.
            if (mobileKeyUtil.keyDownload()) {
                if (TextUtils.isEmpty(mProcessId)) {
                    responseCheckout()
                } else {
                    mobileKeyUtil.getKey()?.run {
                        responseMobileKey(this)
                    }
                }
            } else
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.SYNCHRONIZE)
        } else {
            handleSdkErrors(status)
            _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.SYNCHRONIZE)
        }
    }

    /**
     * Add-file, remove-file, file-change and unregister results are only logged and change no
     * state.
     */
    override fun backendRequestAddNeonFileDoneEvent(status: SdkStatus) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL backendRequestAddNeonFileDoneEvent - $status")
    }

    override fun backendRequestRemoveNeonFileDoneEvent(status: SdkStatus) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL backendRequestRemoveNeonFileDoneEvent - $status")
    }

    override fun backendNeonFileChangedEvent(neonFile: NeonFile) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL backendNeonFileChangedEvent - $neonFile")
    }

    override fun backendUnregisteredEvent(status: SdkStatus) {
        AppLogger.debug("backendUnregisterDoneEvent() = status: $status")
    }


    /* LEGIC MobileKey Event Listener */
    override fun rfInterfaceChangeEvent(intf: RfInterface, state: RfInterfaceState) {
        // RF interface changes, activations and connection events are only logged; door results
        // come from LC messages instead.
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL rfInterfaceChangeEvent - $intf - $state")
    }
    override fun rfInterfaceActivatedEvent(identifier: Long, mode: AddressingMode, intf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL rfInterfaceActivatedEvent - $identifier - ${mode.name} - $intf")
    }

    override fun rfInterfaceDeactivatedEvent(identifier: Long, mode: AddressingMode, intf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL rfInterfaceDeactivatedEvent - $identifier - ${mode.name} - $intf")
    }

    override fun readerReceivedReaderFoundReportEvent(report: ReaderFoundReport?) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL readerReceivedReaderFoundReportEvent")
    }

    override fun readerAddedLcMessageEvent(request: Int, rf: RfInterface) {
        AppLogger.debug("readerAddedLcMessageEvent() = mode: $request, interface: $rf")
    }

    override fun readerLcMessageEvent(message: ByteArray, lcMessageMode: LcMessageMode, rfi: RfInterface) {
        AppLogger.debug( "## MOBILE_KEY_VIEWMODEL readerLcMessageEvent - $lcMessageMode - $rfi")

        // Every LC message from the reader is treated as a door answer: BLEDataHandler parses it,
        // access granted becomes DOOR_OPEN and anything else DOOR_ERROR. postValue is used
        // because, unlike setValue, it may be called from any thread.
        val bleDataHandler = BLEDataHandler(message)

        if (bleDataHandler.isAccessGranted()) {
            AppLogger.debug("Door unlocked!!!")
            _state.postValue(MobileKeyEvent(MobileKeyEvent.Type.DOOR_OPEN))
        } else {
            AppLogger.error("Door unlocked FAILED !!!")
            _state.postValue(MobileKeyEvent(MobileKeyEvent.Type.DOOR_ERROR))
        }
    }

    override fun readerLcMessagePollingEvent(request: LcMessageMode, interf: RfInterface) {
        AppLogger.debug("readerLcMessagePollingEvent() = mode: " + request + ", interface: " + interf)
    }

    override fun readerConnectEvent(interfaceId: Long, addressingMode: AddressingMode?, connectionType: Int, connectionId: UUID?, rf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL backendSynchronizeDoneEvent")
    }

    override fun readerDisconnectEvent(interfaceId: UUID?, interf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL readerDisconnectEvent")
    }

    override fun readerConnectFailedEvent(status: SdkStatus?, interf: UUID?, rf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL readerConnectFailedEvent")
    }

    override fun readerReadNeonFileEvent(file: NeonFile, rf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL readerReadNeonFileEvent - ${file.displayName}")

        // When the reader has read the key file, the app answers with a three-byte message
        // starting with TYPE_ACCESS_REQUEST, sent encrypted and MACed on the same RF interface. A
        // send failure is only logged and emits no door event.
        val accessRequest = byteArrayOf(BLEDataHandler.TYPE_ACCESS_REQUEST, 1, 1)
        try {
            mobileKeyUtil.getLegicManager().sendLcMessageToReader(accessRequest, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rf)
        } catch (e: SdkException) {
            AppLogger.error("## MOBILE_KEY_VIEWMODEL readerReadNeonFileEvent ERROR - $e")
        }
    }

    override fun readerWriteNeonFileEvent(file: NeonFile, rf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL readerWriteNeonFileEvent - ${file.displayName}")
    }

    override fun readerReadNeonSubFileEvent(file: NeonSubFile, parentFile: NeonFile, rf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL readerReadNeonSubFileEvent - ${file.lcProjectId} - ${parentFile.displayName} - $rf")
    }

    override fun readerWriteNeonSubFileEvent(file: NeonSubFile, parentFile: NeonFile, rf: RfInterface) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL readerWriteNeonSubFileEvent - ${file.lcProjectId} - ${parentFile.displayName} - $rf")
    }

    /* LEGIC MobileKey */
    private fun requestAuthKey(checkKey: Boolean, onlyAuthKey: Boolean) {
        // Logs in with a request built from the context and keeps the Authorization response
        // header for later calls. After login, onlyAuthKey stops with SUCCESS_AUTH_KEY, checkKey
        // checks the locally stored key, and otherwise the pending request is registered.
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY ONLY : $onlyAuthKey, CHECK : $checkKey")

        repository.requestLogin(MobileKeyApiRequest(context)).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                if (response.isSuccessful) {
                    // The auth value is read from the response header, not from the body.
                    mAuth = response.headers()["Authorization"]
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY : SUCCESS")

                    if (onlyAuthKey) {
                        _state.value = MobileKeyEvent(MobileKeyEvent.Type.SUCCESS_AUTH_KEY)
                    } else {
                        if (checkKey) {
                            // With no key on the device the stored ids are cleared and
                            // KEY_STATUS_NONE is emitted without asking the backend for a status.
                            if (mobileKeyUtil.getKey() == null) {
                                resetKeyInformation()
                                _state.value = MobileKeyEvent(MobileKeyEvent.Type.KEY_STATUS_NONE)
                            } else {
                                requestKeyStatus()
                            }
                        } else {
                            // With no pending request nothing follows the login and the state
                            // stays as it was.
                            mMobileKeyRequest?.run {
                                requestRegistDevice(this)
                            }
                        }
                    }
                } else {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY : ERROR ")
                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.LOGIN)
                }
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY : FAILURE : ${t.message}")
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.LOGIN)
            }
        })
    }

    private fun requestRegistDevice(request: MobileKeyApiRequest) {
        // Registers the device with the backend, and is skipped silently if no auth header was
        // received. The returned token starts SDK registration; a successful response without a
        // token ends the flow without any event.
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_DEVICE")

        mAuth?.let {
            repository.registDevice(it, request).enqueue(object : Callback<MobileKeyApiResponse> {
                override fun onFailure(call: Call<MobileKeyApiResponse?>, e: Throwable) {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY : FAILURE : ${e.message}")
                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.DEVICE_REGISTER)
                }

                override fun onResponse(call: Call<MobileKeyApiResponse?>, response: Response<MobileKeyApiResponse?>) {
                    if (response.isSuccessful) {
                        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_DEVICE ON_SUCCESS")
                        val token = response.body()?.result?.token

                        token?.let {
                            requestRegistration(it)
                        }
                    } else {
                        AppLogger.error("## MOBILE_KEY_VIEWMODEL REQ_DEVICE ERROR")
                        _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.DEVICE_REGISTER)
                    }
                }
            })
        }
    }

    private fun requestRegistration(token: String) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_REG")

        val legicManager = mobileKeyUtil.getLegicManager()
        val list = ArrayList<RfInterface>()
        try {
            // Only BLE peripheral support is checked; an SdkException from the check is logged and
            // registration still goes on.
            val interf = RfInterface.BLE_PERIPHERAL
            if (legicManager.isRfInterfaceHardwareSupported(interf)) {
                list.add(interf)
            }
        } catch (e: SdkException) {
            AppLogger.warning("## MOBILE_KEY_VIEWMODEL REQ_REG ERROR : ${e.message}")
        }

        // Stored before initiating, because backendRegistrationInitializedEvent reads mToken when
        // the SDK calls back.
        mToken = token
        // The SDK device id is derived from mDeviceId by MobileKeyUtil, so mDeviceId must already
        // hold the current request's device id.
        val legicDeviceId = MobileKeyUtil.getLegicDeviceId(mDeviceId)

        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_REG RESULT : $legicDeviceId")

        legicManager.initiateRegistrationWithBackend(legicDeviceId, LcConfirmationMethod.NONE)
    }

    private fun handleSdkErrors(status: SdkStatus) {
        // A successful status is ignored. A failure is logged by reason type with its SDK, backend
        // or HTTP code, then a generic ERROR with code 2001 is emitted.
        if (!status.isSuccess) {
            val reason: SdkErrorReason = status.reason
            AppLogger.error("An action failed with the following error: ${status.error.name}")

            when (reason.reasonType) {
                SdkErrorReason.Type.SDK_ERROR -> {
                    AppLogger.error("SDK internal error: You probably tried actions that are not allowed (unsupported interfaces, activation of non-deployed files, invalid data).")
                    AppLogger.error("SDK error code: ${reason.sdkErrorCode}")
                }
                SdkErrorReason.Type.BACKEND_ERROR -> {
                    AppLogger.error("Backend error:This is usually caused by invalid configuration data (invalid mobileAppId), incorrect requests (wrong state, not registered) or by problems on the backend system.")
                    AppLogger.error("Back-end error code (LEGIC Connect): " + reason.errorCode)
                }
                SdkErrorReason.Type.HTTP_ERROR -> {
                    AppLogger.error("HTTP error:This could be caused by connection or authentication problems, please check your configuration and/or your network settings.")
                    AppLogger.error("HTTP Error code: " + reason.errorCode)
                }
                else -> AppLogger.error("Unknown error reason: $reason")
            }
            AppLogger.error("Full error description:\n$reason")

            // viewModelScope runs on the main dispatcher, so setValue is allowed here even when
            // the SDK event came from another thread.
            viewModelScope.launch {
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, 2001)
            }
        }
    }

    private fun createMobileKey() {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL CREATE_DEVICE")

        // Asks the backend to create the key for mProcessId after the registration result was
        // accepted. Success starts an SDK synchronize, whose download finishes the flow in
        // backendSynchronizeDoneEvent, and saves the owner flag that responseMobileKey reads back.
        val request = MobileKeyApiRequest(mProcessId, null, mCurrentLanguage)

        repository.createMobileKey(mAuth!!, request).enqueue(object : Callback<MobileKeyApiResponse> {
            override fun onFailure(call: Call<MobileKeyApiResponse?>, throwable: Throwable) {
                AppLogger.debug("## MOBILE_KEY_VIEWMODEL CREATE_DEVICE FAIL")
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, 1002)
            }

            override fun onResponse(call: Call<MobileKeyApiResponse?>, response: Response<MobileKeyApiResponse?>) {
                if (response.isSuccessful) {
                    // If the sync cannot start, an ERROR is emitted, but the owner flag and hotel
                    // name below are still saved.
                    if (!requestSync()) {
                        AppLogger.warning("## MOBILE_KEY_VIEWMODEL CREATE_DEVICE !REQUEST_SYNC : 2003")
                        _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.SYNCHRONIZE)
                    }

                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL CREATE_DEVICE SUCCESS")
                    response.body()?.run {
                        result?.let {
                            AppLogger.debug("## MOBILE_KEY_VIEWMODEL CREATE_DEVICE SET_INFO : $it")
                            Preferences.shared.putBoolean("mobileKeyOwner", it.isOwner)
                            Preferences.shared.putString("mobileKeyHotelName", it.hotelName)
                        }
                    }
                } else {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL CREATE_DEVICE FAIL - ${response.code()}")
                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, 1002)
                }
            }
        })
    }

    fun keyActivate(): Boolean {
        AppLogger.info("LEGIC keyActivate()")

        // The previous key is deactivated first so mActivatedKey tracks one file; then BLE
        // peripheral mode, the key file and its LC project default are switched on. Returns true
        // only when a key exists and no SdkException occurred; keyDeactivate's own result is not
        // checked.
        try {
            keyDeactivate()

            val key = mobileKeyUtil.getKey()
            val legicManager = mobileKeyUtil.getLegicManager();

            if (key != null) {
                // Recorded before the SDK calls so keyDeactivate can switch this file off later;
                // if a call below throws, the field still holds the file.
                mActivatedKey = key.keyFile

                legicManager.run {
                    setRfInterfaceActive(RfInterface.BLE_PERIPHERAL, true)
                    setNeonFileActive(mActivatedKey, true)
                    setNeonFileDefaultActive(mActivatedKey, NeonFileDefaultMode.LC_PROJECT_DEFAULT, true)
                }

                AppLogger.debug("LEGIC key has activated = " + key.room)
                return true
            }
        } catch (e: SdkException) {
            AppLogger.error("LEGIC keyActivate() = ", e)
        }
        return false
    }

    fun keyDeactivate(): Boolean {
        AppLogger.info("LEGIC keyDeactivate() = $mActivatedKey")

        // Switches the tracked key file and BLE peripheral mode off. With nothing tracked it does
        // nothing and still returns true; an SdkException returns false.
        try {
            mActivatedKey?.run {
                mobileKeyUtil.getLegicManager().run {
                    setNeonFileActive(mActivatedKey, false)
                    // Cleared before turning BLE off, so a throw from that last call still leaves
                    // nothing tracked.
                    mActivatedKey = null
                    setRfInterfaceActive(RfInterface.BLE_PERIPHERAL, false)
                }
            }
            return true
        } catch (e: SdkException) {
            AppLogger.error("keyDeactivate() = ", e)
        }
        return false
    }

    /**
     * Key file switched on by keyActivate; null when no key is active.
     */
    private var mActivatedKey: NeonFile? = null

    private fun requestSync(): Boolean {
        // Starts an SDK synchronize only when the device is registered to the backend. True means
        // the request started, not that it succeeded; the outcome arrives in
        // backendSynchronizeDoneEvent. Not being registered or an SdkException gives false.
        try {
            mobileKeyUtil.getLegicManager().run {
                if (isRegisteredToBackend) {
                    synchronizeWithBackend()
                    return true
                }
            }
        } catch (e: SdkException) {
            return false
        }

        return false
    }

    private fun responseDevice(request: MobileKeyApiRequest) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL RESPONSE_DEVICE - $request")

        // Kept as the current request; a successful report of the registration result goes on to
        // createMobileKey.
        mMobileKeyRequest = request
        repository.registResult(mAuth!!, request).enqueue(object : Callback<MobileKeyApiResponse> {
            override fun onFailure(call: Call<MobileKeyApiResponse?>, e: Throwable) {
                AppLogger.debug("## MOBILE_KEY_VIEWMODEL RESPONSE_DEVICE FAIL - ${e.message}")
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.DEVICE_RESULT)
            }

            override fun onResponse(call: Call<MobileKeyApiResponse?>, response: Response<MobileKeyApiResponse?>) {
                if (response.isSuccessful) {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL RESPONSE_DEVICE SUCCESS")
                    createMobileKey()
                } else {
                    AppLogger.debug( "## MOBILE_KEY_VIEWMODEL RESPONSE_DEVICE FAIL")
                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.DEVICE_RESULT)
                }
            }
        })
    }

    private fun responseMobileKey(key: MobileKey) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL RESPONSE_MOBILEKEY - $key")

        // Confirms the downloaded key with the process and device ids, the key's reservation id
        // and the stored owner flag. On success the process and reservation ids are saved, which
        // is what requestLogin later matches a QR against and loads for a stored login.
        val owner: Boolean = Preferences.shared.getBoolean("mobileKeyOwner")
        val request = MobileKeyApiRequest(mProcessId, mDeviceId, key.reservation, true, owner, mCurrentLanguage)

        AppLogger.debug("## MOBILE_KEY_VIEWMODEL responseMobileKey REQ- $request")

        repository.responseMobileKey(mAuth!!, request).enqueue(object: Callback<MobileKeyApiResponse> {
            override fun onFailure(call: Call<MobileKeyApiResponse?>, e: Throwable) {
                AppLogger.debug("## MOBILE_KEY_VIEWMODEL responseMobileKey onFailure [1004]")
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.GUEST_KEY_DOWNLOAD_RESULT)
            }

            override fun onResponse(call: Call<MobileKeyApiResponse?>, response: Response<MobileKeyApiResponse?>) {
                if (response.isSuccessful) {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL responseMobileKey onSuccess - ${response.body()}")

                    mReservationId = key.reservation

                    Preferences.shared.putString("mobileKeyProcessId", mProcessId)
                    Preferences.shared.putString("mobileKeyReservationId", mReservationId)

                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.SUCCESS)
                } else {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL responseMobileKey onFailure [1004]")
                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.GUEST_KEY_DOWNLOAD_RESULT)
                }
            }
        })
    }

    private fun responseCheckout() {
        // Reports the checkout for the current device and reservation; on success all key
        // information is cleared before SUCCESS_CHECKOUT is emitted.
        val request = MobileKeyApiRequest(mDeviceId, mReservationId, 0, mCurrentLanguage)
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL RESPONSE_CHECKOUT - $request")

        repository.responseCheckOut(mAuth!!, request).enqueue(object: Callback<MobileKeyApiResponse> {
            override fun onFailure(call: Call<MobileKeyApiResponse?>, t: Throwable) {
                AppLogger.debug("## MOBILE_KEY_VIEWMODEL RESPONSE_CHECKOUT onFailure [1012]")
                _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.CHECKOUT_GUEST)
            }

            override fun onResponse(call: Call<MobileKeyApiResponse?>, response: Response<MobileKeyApiResponse?>) {
                if (response.isSuccessful) {
                    resetKeyInformation()
                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.SUCCESS_CHECKOUT)
                } else {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL RESPONSE_CHECKOUT onFailure [1012]")
                    _state.value = MobileKeyEvent(MobileKeyEvent.Type.ERROR, MobileKeyEvent.CHECKOUT_GUEST)
                }
            }
        })
    }

    private fun resetKeyInformation() {
        // Clears the three in-memory ids and the five stored key entries; mAuth, mToken and
        // mMobileKeyRequest are left as they are.
        AppLogger.debug("## MOBILE_KEY RESET_KEY_INFO")
        mDeviceId = null
        mProcessId = null
        mReservationId = null

        Preferences.shared.remove("mobileKeyDeviceId")
        Preferences.shared.remove("mobileKeyProcessId")
        Preferences.shared.remove("mobileKeyReservationId")
        Preferences.shared.remove("mobileKeyOwner")
        Preferences.shared.remove("mobileKeyHotelName")
    }

    private fun initMobileKeyReqeust(request: MobileKeyApiRequest) {
        // Adopts a request as the current one. Only the device id is persisted here; within this
        // class the process id is saved only when the key response succeeds.
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL SET_PROC_ID - ${request.processId}")

        mDeviceId = request.deviceId
        mProcessId = request.processId
        mMobileKeyRequest = request

        Preferences.shared.putString("mobileKeyDeviceId", mDeviceId)
    }

    fun unregister() {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL UNREGISTER")
        // Detaches this object from every SDK event kind that register attached it to.
        mobileKeyUtil.getLegicManager().unregisterAnyEvents(this)
    }

}
