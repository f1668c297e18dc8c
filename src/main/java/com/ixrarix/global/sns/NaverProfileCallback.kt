package com.ixrarix.global.sns

import c4.a_2
import com.navercorp.nid.profile.data.NidProfileResponse
import logging.AppLogger

class NaverProfileCallback(
        private val onSuccess: (SnsUserInfo) -> Unit, private val onError: (String?) -> Unit)
    : a_2<NidProfileResponse>{
    /**
     * a delegates to b, so both pass the message to onError.
     */
    override fun a(code: Int, message: String) {
        b(code, message)
    }

    override fun b(code: Int, message: String) {
        onError.invoke(message)
    }

    override fun onSuccess(result: NidProfileResponse) {
        AppLogger.info("## NAVER_PROFILE : ${result.profile}")
        val profile = result.profile
        // Fully qualified because c4.a_2 is imported under the same simple name.
        val authKey = X3.a_2.c()  /* authKey Info parameter */
        val lastName = ""
        val firstName = ""
        // profile may be null, which makes every field below null. First and last name always stay
        // empty.
        val fullName = profile?.name
        val email = profile?.email
        val mobile = profile?.mobile
        val birthday = profile?.birthday

        val userInfo = SnsUserInfo("N", authKey, lastName, firstName, fullName,
                                    email, mobile, birthday)
        onSuccess.invoke(userInfo)
    }
}
