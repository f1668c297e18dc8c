// Stand-in for the Kakao SDK user API: signs in the account it is set up with, issuing a fresh
// random access token per login, and answers me() with that account.
package com.kakao.sdk.user

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.user.model.Account
import com.kakao.sdk.user.model.User
import java.util.UUID

class UserApiClient private constructor() {
    /** Test set-up: the account a login signs in; with none, login answers an error. */
    @Volatile
    var signedInAccount: Account? = null

    /** Test set-up: whether the KakaoTalk app counts as installed. */
    @Volatile
    var kakaoTalkLoginAvailable: Boolean = false

    /** Test set-up: the error that me() answers, as a failed profile request would. */
    @Volatile
    var meError: Throwable? = null

    private var session: Pair<OAuthToken, Account>? = null

    fun isKakaoTalkLoginAvailable(context: Context): Boolean = kakaoTalkLoginAvailable

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        if (!kakaoTalkLoginAvailable) {
            callback(null, IllegalStateException("KakaoTalk is not installed"))
            return
        }
        login(callback)
    }

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        login(callback)
    }

    /** Answers the account of the current login. */
    fun me(callback: (user: User?, error: Throwable?) -> Unit) {
        val current = synchronized(this) { session }
        when {
            !KakaoSdk.isInitialized -> callback(null, notInitialized())
            current == null -> callback(null, IllegalStateException("Not logged in to Kakao"))
            meError != null -> callback(null, meError)
            else -> callback(User(current.second), null)
        }
    }

    private fun login(callback: (OAuthToken?, Throwable?) -> Unit) {
        if (!KakaoSdk.isInitialized) {
            callback(null, notInitialized())
            return
        }
        val account = signedInAccount
        if (account == null) {
            callback(null, IllegalStateException("No Kakao account is signed in"))
            return
        }
        val token = OAuthToken(UUID.randomUUID().toString().replace("-", ""))
        synchronized(this) { session = token to account }
        callback(token, null)
    }

    private fun notInitialized() = IllegalStateException("KakaoSdk is not initialized; call KakaoSdk.init first")

    companion object {
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
