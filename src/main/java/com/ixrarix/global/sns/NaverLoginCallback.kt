package com.ixrarix.global.sns

import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.OAuthLoginCallback

class NaverLoginCallback(
        private val onSuccess: (SnsUserInfo) -> Unit, private val onError: (String?) -> Unit)
    : OAuthLoginCallback {
    /**
     * onError delegates to onFailure, so both end in onError.
     */
    override fun onError(errorCode: Int, message: String) {
        onFailure(errorCode, message)
    }

    override fun onFailure(httpStatus: Int, message: String) {
        val errorDescription = NaverIdLoginSDK.getLastErrorDescription()
        onError.invoke(errorDescription)
    }

    /**
     * The profile request starts only when the access token is non-null. Otherwise neither callback runs.
     */
    override fun onSuccess() {
        val accessToken = NaverIdLoginSDK.getAccessToken()
        if(accessToken != null) {
            val profileCallback = NaverProfileCallback(onSuccess, onError)
            NidOAuthLogin().callProfileApi(profileCallback)
        }
    }
}
