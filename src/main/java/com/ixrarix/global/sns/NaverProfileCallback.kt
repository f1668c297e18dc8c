/*
 * Receives the Naver profile after login and maps it onto an SnsUserInfo with sns code "N".
 * Failures pass the SDK's message to onError.
 */
package com.ixrarix.global.sns

import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse
import logging.AppLogger

class NaverProfileCallback(
        private val onSuccess: (SnsUserInfo) -> Unit, private val onError: (String?) -> Unit)
    : NidProfileCallback<NidProfileResponse>{
    /**
     * onError delegates to onFailure, so both pass the message to onError.
     */
    override fun onError(errorCode: Int, message: String) {
        onFailure(errorCode, message)
    }

    override fun onFailure(httpStatus: Int, message: String) {
        onError.invoke(message)
    }

    override fun onSuccess(result: NidProfileResponse) {
        AppLogger.info("## NAVER_PROFILE : ${result.profile}")
        val profile = result.profile
        // authKey is read from the SDK's current access token, not from the profile response.
        val authKey = NaverIdLoginSDK.getAccessToken()  /* authKey Info parameter */
        // Names are split nowhere: lastName and firstName stay empty, and every field below is
        // null when the profile is null.
        val lastName = ""
        val firstName = ""
        val fullName = profile?.name
        val email = profile?.email
        val mobile = profile?.mobile
        val birthday = profile?.birthday

        val userInfo = SnsUserInfo("N", authKey, lastName, firstName, fullName,
                                    email, mobile, birthday)
        onSuccess.invoke(userInfo)
    }
}
