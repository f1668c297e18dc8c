// Stand-in for the Naver login SDK OAuth API: answers the profile request with the account of the
// current login.
package com.navercorp.nid.oauth

import X3.a_2
import c4.a_2 as ApiCallback
import com.navercorp.nid.profile.data.NidProfileResponse
import naver.NaverError

class NidOAuthLogin {
    /** Fetches the profile of the logged-in account; error (a) when nobody is logged in. */
    fun g(callback: ApiCallback<NidProfileResponse>) {
        val account = a_2.loggedInAccount
        if (account == null) {
            a_2.fail(NaverError.Error.NOT_LOGGED_IN, "Not logged in to Naver", callback::a)
        } else {
            callback.onSuccess(NidProfileResponse(account))
        }
    }
}
