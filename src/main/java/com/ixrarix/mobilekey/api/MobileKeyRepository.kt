package com.ixrarix.mobilekey.api

import com.ixrarix.mobilekey.model.MobileKeyApiRequest
import com.ixrarix.mobilekey.model.MobileKeyApiResponse
import com.ixrarix.mobilekey.model.MobileKeyShareRequest
import com.ixrarix.mobilekey.model.MobileKeyShareResponse
import com.ixrarix.util.RetrofitManager
import retrofit2.Call

/**
 * Thin pass-through to MobileKeyApi. Each method returns an unexecuted Call, so the caller picks
 * execute or enqueue. A Retrofit Call runs only once; use clone() to retry.
 */
class MobileKeyRepository {
    private val client: MobileKeyApi

    /**
     * The interface proxy is created once per repository instance and reused by every method.
     */
    init {
        val manager = RetrofitManager.buildMobileKey()
        client = manager.create(MobileKeyApi::class.java)
    }

    /**
     * auth is forwarded unchanged into the Authorization header. No scheme prefix is added here.
     */
    fun registDevice(auth: String, device: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.registDevice(auth, device)
    }

    fun createMobileKey(auth: String, device: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.createMobileKey(auth, device)
    }

    fun requestKeyStatus(auth: String, device: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.requestKeyStatus(auth, device)
    }

    fun registResult(auth: String, device: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.registResult(auth, device)
    }

    fun responseMobileKey(auth: String, device: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.responseMobileKey(auth, device)
    }

    fun requestCheckOut(auth: String, device: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.requestCheckOut(auth, device)
    }

    fun responseCheckOut(auth: String, device: MobileKeyApiRequest): Call<MobileKeyApiResponse> {
        return client.responseCheckOut(auth, device)
    }

    fun requestShareKeys(auth: String, device: MobileKeyApiRequest): Call<MobileKeyShareResponse> {
        return client.requestShareKeys(auth, device)
    }

    /**
     * This returns MobileKeyApiResponse even though the request body is the share type.
     */
    fun requestKeySharing(auth: String, device: MobileKeyShareRequest): Call<MobileKeyApiResponse> {
        return client.requestKeySharing(auth, device)
    }

    fun requestLogin(device: MobileKeyApiRequest): Call<Any> {
        return client.requestLogin(device)
    }
}
