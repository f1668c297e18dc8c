package com.ixrarix.global.sns

import X3.a_2
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.e_2

class NaverLoginCallback(
        private val onSuccess: (SnsUserInfo) -> Unit, private val onError: (String?) -> Unit)
    : e_2 {
    /**
     * a delegates to b, so both end in onError.
     */
    override fun a(code: Int, message: String) {
        b(code, message)
    }

    override fun b(code: Int, message: String) {
        val accessToken = a_2.g()
        onError.invoke(accessToken)
    }

    /**
     * The profile request starts only when a_2.c() is non-null. Otherwise neither callback runs.
     */
    override fun c() {
        val accessToken = a_2.c()
        if(accessToken != null) {
            val profileCallback = NaverProfileCallback(onSuccess, onError)
            NidOAuthLogin().g(profileCallback)
        }
    }
}
