// Stand-in for the Naver login SDK OAuth API: answers the profile request with the account of the
// current login.
package com.navercorp.nid.oauth

import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.profile.data.NidProfileResponse

class NidOAuthLogin {
    /** Fetches the profile of the logged-in account; onError when nobody is logged in. */
    fun callProfileApi(callback: NidProfileCallback<NidProfileResponse>) {
        val account = NaverIdLoginSDK.loggedInAccount
        if (account == null) {
            NaverIdLoginSDK.fail(NidOAuthErrorCode.NOT_LOGGED_IN, "Not logged in to Naver", callback::onError)
        } else {
            callback.onSuccess(NidProfileResponse(account))
        }
    }
}
