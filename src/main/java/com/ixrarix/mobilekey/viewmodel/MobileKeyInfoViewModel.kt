/*
 * Gets an authorization token from a login call and uses it for later key-sharing calls, reporting
 * each outcome as a MobileKeyInfoEvent on the observable state. The successful login response's
 * Authorization header is saved in mAuth and passed to requestKeySharing and requestSharedKeys. So
 * requestAuthKey must succeed first, and mobileKeyInit must run before mobileKey is read. Every
 * network call is asynchronous, and its callback replaces the state value. Shared keys from the
 * last successful fetch stay cached for reading through mobileKeySharedList.
 */
package com.ixrarix.mobilekey.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixrarix.mobilekey.api.MobileKeyRepository
import com.ixrarix.mobilekey.component.MobileKeyInfoEvent
import com.ixrarix.mobilekey.model.MobileKey
import com.ixrarix.mobilekey.model.MobileKeyApiRequest
import com.ixrarix.mobilekey.model.MobileKeyApiResponse
import com.ixrarix.mobilekey.model.MobileKeyShareRequest
import com.ixrarix.mobilekey.model.MobileKeyShareResponse
import com.ixrarix.util.MobileKeyUtil
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.ixrarix.util.context
import logging.AppLogger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MobileKeyInfoViewModel(application: Application): AndroidViewModel(application) {

    private val repository = MobileKeyRepository()
    /**
     * Holds the Authorization header from the last successful login. It is null until then, and
     * stays null if that header is absent. While it is null, both sharing methods return without
     * sending a request or changing state.
     */
    private var mAuth: String? = null
    private var mCurrentLanguage: String? = null
    /**
     * Set only by mobileKeyInit. Reading mobileKey before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mobileKeyUtil: MobileKeyUtil

    val mobileKey: MobileKey?
        get() = mobileKeyUtil.key

    /**
     * Keeps the body of the last successful shared-keys response. A later failure leaves it
     * unchanged. A success with an empty body sets it to null.
     */
    private var mMobileKeySharedList: MobileKeyShareResponse? = null
    val mobileKeySharedList: MobileKeyShareResponse?
        get() = mMobileKeySharedList

    private val _state = MutableLiveData<MobileKeyInfoEvent>()
    val state: LiveData<MobileKeyInfoEvent>
        get() = _state

    init {
        // Observers attaching before any request immediately receive WAIT rather than no value.
        _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.WAIT)
    }

    fun mobileKeyInit() {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL INIT")
        // Uses the application context from the AndroidViewModel extension, so no Activity is
        // held.
        mobileKeyUtil = MobileKeyUtil.getInstance(context)
        mCurrentLanguage = Utillity.getLanguage()
    }
    
    fun requestAuthKey(context: Context) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY")
        // Retrofit on Android runs these callbacks on the main thread, which is why the callbacks
        // can assign _state.value directly instead of posting.
        repository.requestLogin(MobileKeyApiRequest(context)).enqueue(object: Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful) {
                    // If the header is absent, mAuth becomes null, yet AUTH_KEY_SUCCESS is still
                    // posted.
                    mAuth = response.headers()["Authorization"]
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY : SUCCESS")
                    _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.AUTH_KEY_SUCCESS)
                } else {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY : ERROR ")
                    _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.AUTH_KEY_ERROR, MobileKeyInfoEvent.AUTH_KEY)
                }
            }
            override fun onFailure(call: Call<Any>, e: Throwable) {
                AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQUEST_AUTH_KEY : FAILURE : ${e.message}")
                _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.AUTH_KEY_ERROR, MobileKeyInfoEvent.AUTH_KEY)
            }
        })
    }

    fun requestKeySharing(request: MobileKeyShareRequest) {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_SHARING_KEY")

        // The request is sent only when a token exists. Otherwise the call is silently skipped.
        mAuth?.let { auth ->
            repository.requestKeySharing(auth, request).enqueue(object: Callback<MobileKeyApiResponse> {
                override fun onFailure(call: Call<MobileKeyApiResponse>, e: Throwable) {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_SHARE_KEY : FAILURE : ${e.message}")
                    _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.KEY_SHARE_ERROR, MobileKeyInfoEvent.KEY_SHARE)
                }

                override fun onResponse(call: Call<MobileKeyApiResponse>, response: Response<MobileKeyApiResponse>) {
                    if (response.isSuccessful) {
                        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_SHARE_KEY : SUCCESS [$response]")
                        _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.KEY_SHARE_SUCCESS, MobileKeyInfoEvent.KEY_SHARE)
                    } else {
                        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_SHARE_KEY : ERROR ")
                        _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.KEY_SHARE_ERROR, MobileKeyInfoEvent.KEY_SHARE)
                    }
                }
            })
        }
    }

    fun requestSharedKeys() {
        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_SHARED_KEY : SUCCESS")

        // The device id is read from preferences when the call is made. It is the only field set
        // in the request.
        val deviceId = Preferences.shared.getString("mobileKeyDeviceId")
        val req = MobileKeyApiRequest(null, deviceId, null)
        mAuth?.let { auth ->
            repository.requestShareKeys(auth, req).enqueue(object: Callback<MobileKeyShareResponse> {
                override fun onFailure(call: Call<MobileKeyShareResponse>, e: Throwable) {
                    AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_SHARE_KEY : FAILURE : ${e.message}")
                    // Failures here post KEY_STATUS_ERROR, which lets observers tell this fetch
                    // apart from the KEY_SHARE_ERROR posted by requestKeySharing, even though both
                    // carry KEY_SHARE.
                    _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.KEY_STATUS_ERROR, MobileKeyInfoEvent.KEY_SHARE)
                }

                override fun onResponse(call: Call<MobileKeyShareResponse>, response: Response<MobileKeyShareResponse>) {
                    if (response.isSuccessful) {
                        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_SHARED_KEY : SUCCESS")
                        // The cached list is stored before the event is posted, so observers
                        // reacting to KEY_STATUS_SUCCESS read the new list.
                        mMobileKeySharedList = response.body()
                        _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.KEY_STATUS_SUCCESS, MobileKeyInfoEvent.KEY_SHARE)
                    } else {
                        AppLogger.debug("## MOBILE_KEY_VIEWMODEL REQ_SHARED_KEY : ERROR ")
                        _state.value = MobileKeyInfoEvent(MobileKeyInfoEvent.Type.KEY_STATUS_ERROR, MobileKeyInfoEvent.KEY_SHARE)
                    }
                }
            })
        }
    }
}
