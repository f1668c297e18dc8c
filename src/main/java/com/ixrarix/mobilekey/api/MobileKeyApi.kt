/*
 * Declares the Retrofit service for the mobile key backend. Every method is a POST whose request
 * body is converted by whatever converter the Retrofit instance was built with. Each returns an
 * unexecuted Call, and nothing reaches the network until the caller runs execute or enqueue on it.
 * All methods except requestLogin send their auth argument unchanged as the Authorization header.
 * Every path starts with "/", so Retrofit resolves it against the host of the base URL and drops
 * any path segments in that URL.
 */
package com.ixrarix.mobilekey.api

import com.ixrarix.mobilekey.model.MobileKeyApiRequest
import com.ixrarix.mobilekey.model.MobileKeyApiResponse
import com.ixrarix.mobilekey.model.MobileKeyShareRequest
import com.ixrarix.mobilekey.model.MobileKeyShareResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface MobileKeyApi {
    @POST("/v1/key/legic/registDevice")
    fun registDevice(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyApiResponse>

    @POST("/dorma/mobileKeyDownload/request")
    fun createMobileKey(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyApiResponse>

    @POST("/dorma/deleteMobileKey/request")
    fun deleteMobileKey(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyApiResponse>

    @POST("/dorma/checkKeyStatus/request")
    fun requestKeyStatus(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyApiResponse>

    @POST("/v1/key/legic/registResult")
    fun registResult(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyApiResponse>

    @POST("/dorma/mobileKeyDownload/result")
    fun responseMobileKey(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyApiResponse>

    @POST("/dorma/checkOutGuest/request")
    fun requestCheckOut(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyApiResponse>

    @POST("/dorma/checkOutGuest/result")
    fun responseCheckOut(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyApiResponse>

    /**
     * This is the only endpoint whose reply is parsed as MobileKeyShareResponse. The others that
     * take auth use MobileKeyApiResponse.
     */
    @POST("/dorma/sharedKeyList/request")
    fun requestShareKeys(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyApiRequest
    ): Call<MobileKeyShareResponse>

    /**
     * This is the only endpoint whose body is a MobileKeyShareRequest rather than a
     * MobileKeyApiRequest.
     */
    @POST("/sms/dorma/keySharing/sendSMS")
    fun requestKeySharing(
        @Header(AUTHORIZATION) auth: String,
        @Body request: MobileKeyShareRequest
    ): Call<MobileKeyApiResponse>

    /**
     * This call sends no Authorization header. Because it is typed Call<Any>, the body comes back
     * as whatever the converter produces for Object, so callers must cast or inspect it.
     */
    @POST("/login")
    fun requestLogin(
        @Body request: MobileKeyApiRequest
    ): Call<Any>

    companion object {
        // Retrofit uses this as the header name and sends the auth value verbatim, so the caller
        // must include any scheme prefix in auth.
        const val AUTHORIZATION = "Authorization"
    }
}
