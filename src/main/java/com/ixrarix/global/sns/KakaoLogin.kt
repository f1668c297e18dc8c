/*
 * Signs in with Kakao and turns the account into an SnsUserInfo with sns code "K". Constructing an
 * instance initialises KakaoSdk with the live or dev app key chosen by ServerConfig.isLive(), so
 * this must happen before login. login feeds both login paths into onKakaoTokenResult. On a token,
 * that function requests the user with me, and onKakaoUserResult builds the result. Any error
 * passes its message to onError.
 */
package com.ixrarix.global.sns

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.util.Utility
import com.kakao.sdk.user.UserApiClient
import com.kakao.sdk.user.model.User
import app.config.ServerConfig
import logging.AppLogger
import res.R

/**
 * Kakao SignIn Method
 * 1. 카카오 로그인 api 인증
 * 2. 토큰을 발급
 */
class KakaoLogin(context: Context) {

    init {
        // Choosing the key is tied to ServerConfig.isLive(), so live and dev builds use different
        // app keys.
        val kakaoKey = if (ServerConfig.isLive()) context.getString(R.string.kakaoAppKeyLive) else context.getString(R.string.kakaoAppKeyDev)
        KakaoSdk.init(context, kakaoKey)

        AppLogger.debug("## KAKAO KEY HASH : ${Utility.getKeyHash(context)}")
    }

    /**
     * 토큰을 받아온 후 사용자 정보를 요청하는 콜백 메서드입니다.
     */
    private fun onKakaoTokenResult(onError: (String?) -> Unit,
                           onSuccess: (SnsUserInfo) -> Unit, token: OAuthToken?, error: Throwable?){
        // If both token and error are null, neither onSuccess nor onError runs.
        if (error != null) {
            AppLogger.error("로그인 실패", error)
            onError.invoke(error.message)
        } else if (token != null) {
            AppLogger.info("로그인 성공")
            // The token is passed on so that onKakaoUserResult can use its access token as
            // authKey.
            UserApiClient.instance.me { user, error ->
                onKakaoUserResult(token, onSuccess, onError, user, error)
            }
        }
    }

    /**
     * Kakao SDK에서 받은 사용자 정보를 처리하는 콜백 메서드입니다.
     */
    private fun onKakaoUserResult(token: OAuthToken, onSuccess: (SnsUserInfo) -> Unit, onError: (String?) -> Unit,
                          user: User?, error: Throwable?) {
        if (error != null) {
            AppLogger.error("사용자 정보 요청 실패", error)
            onError.invoke(error.message)
        } else if (user != null) {
            // lastName and firstName are always empty, and the name arrives only as fullName.
            // Every profile field is null when kakaoAccount is null.
            val authKey = token.accessToken  /* authKey Info parameter */
            val lastName = ""
            val firstName = ""
            val fullName = user.kakaoAccount?.name
            val email = user.kakaoAccount?.email
            val mobile = user.kakaoAccount?.phoneNumber
            val birthday = user.kakaoAccount?.birthday

            onSuccess.invoke(SnsUserInfo("K", authKey, lastName, firstName, fullName,
                                        email, mobile, birthday))
        }
    }

    /**
     * Kakao SignIn
     *
     * @param context{app: [Context], activity: [Context]}
     * @param onSuccess  Result callback의 성공인 경우 실행되는 코드 콜백
     * @param onError Result callback의 실패시 에러명 코드 콜백
     */
    fun login(context: Context, onSuccess: (SnsUserInfo) -> Unit, onError: (String?) -> Unit) {
        // One callback serves both login paths, so token handling is the same for either.
        val callback = { token: OAuthToken?, error: Throwable? ->
            onKakaoTokenResult(onError, onSuccess, token, error)
        }
        val client = UserApiClient.instance

        // Login goes through the KakaoTalk app when it is available; otherwise it falls back to
        // Kakao account login.
        if (client.isKakaoTalkLoginAvailable(context)) {
            client.loginWithKakaoTalk(context = context, callback = callback)
        } else {
            client.loginWithKakaoAccount(context, callback=callback)
            AppLogger.error("로그인 불가")
        }
    }
}
