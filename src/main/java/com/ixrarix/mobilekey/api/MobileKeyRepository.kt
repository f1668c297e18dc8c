/*
 * Gives callers a single place to reach the mobile key endpoints. Each instance builds its own
 * MobileKeyApi proxy once, in init, from the Retrofit setup in RetrofitManager.buildMobileKey.
 * Every method then passes its arguments through unchanged and returns the unexecuted Call.
 * Running that Call, picking the thread and handling errors are left to the caller.
 */
package com.ixrarix.mobilekey.api

import com.ixrarix.mobilekey.model.MobileKeyApiRequest
import com.ixrarix.mobilekey.model.MobileKeyApiResponse
import com.ixrarix.mobilekey.model.MobileKeyShareRequest
import com.ixrarix.mobilekey.model.MobileKeyShareResponse
import com.ixrarix.util.RetrofitManager
import retrofit2.Call

class MobileKeyRepository {
    /**
     * This is assigned only in init, which is why it can be a non-null val without lateinit.
     */
    private val client: MobileKeyApi

    /**
     * This runs on every construction, so each new repository builds a new Retrofit instance and
     * service proxy instead of sharing one.
     */
    init {
        val manager = RetrofitManager.buildMobileKey()
        client = manager.create(MobileKeyApi::class.java)
    }

    fun registDevice(auth: String, request: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.registDevice(auth, request)
    }

    fun createMobileKey(auth: String, request: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.createMobileKey(auth, request)
    }

    fun requestKeyStatus(auth: String, request: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.requestKeyStatus(auth, request)
    }

    fun registResult(auth: String, request: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.registResult(auth, request)
    }

    fun responseMobileKey(auth: String, request: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.responseMobileKey(auth, request)
    }

    fun requestCheckOut(auth: String, request: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.requestCheckOut(auth, request)
    }

    fun responseCheckOut(auth: String, request: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.responseCheckOut(auth, request)
    }

    fun requestShareKeys(auth: String, request: MobileKeyApiRequest): Call<MobileKeyShareResponse> {
        return client.requestShareKeys(auth, request)
    }

    fun requestKeySharing(auth: String, request: MobileKeyShareRequest): Call<MobileKeyApiResponse> {
        return client.requestKeySharing(auth, request)
    }

    /**
     * This is the only forwarder without an auth parameter, matching the interface method that
     * sends no Authorization header.
     */
    fun requestLogin(request: MobileKeyApiRequest): Call<Any> {
        return client.requestLogin(request)
    }
}
