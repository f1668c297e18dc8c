// Stand-in for the Kakao SDK OAuth token: the access token issued by a UserApiClient login.
package com.kakao.sdk.auth.model

class OAuthToken internal constructor(private val accessToken: String) {
    /** The access token. */
    fun d(): String = accessToken
}
