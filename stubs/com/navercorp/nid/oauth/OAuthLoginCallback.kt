// Stand-in for the Naver login SDK OAuth login callback: onError, onFailure or onSuccess.
package com.navercorp.nid.oauth

interface OAuthLoginCallback {
    fun onError(errorCode: Int, message: String)

    fun onFailure(httpStatus: Int, message: String)

    fun onSuccess()
}
