/*
 * Initialises the Naver ID login SDK with a client id and secret, live or dev as chosen by
 * ServerConfig.isLive(), plus the client name, and turns off developer logs. login then starts
 * authentication with a NaverLoginCallback, which requests the profile on success and reports
 * through onSuccess or onError.
 */
package com.ixrarix.global.sns

import android.content.Context
import app.config.ServerConfig
import com.navercorp.nid.NaverIdLoginSDK
import res.R

/**
 * Naver SignIn Method
 *
 */
class NaverLogin(context: Context) {

    init {
        val initClientId: String
        val initClientSecret: String
        if(ServerConfig.isLive()) {
            initClientId = context.getString(R.string.naverClientIdLive)
        } else {
            initClientId = context.getString(R.string.naverClientIdDev)
        }
        if(ServerConfig.isLive()) {
            initClientSecret = context.getString(R.string.naverClientSecretLive)
        } else {
            initClientSecret = context.getString(R.string.naverClientSecretDev)
        }
        val initClientName = context.getString(R.string.naverClientName)
        // Initialisation happens in the constructor, so an instance must exist before login calls
        // authenticate.
        NaverIdLoginSDK.initialize(context, initClientId, initClientSecret, initClientName)
        NaverIdLoginSDK.showDevelopersLog(false)

    }

    fun login(context: Context, onSuccess: (SnsUserInfo) -> Unit, onError: (String?) -> Unit) {
        val nid_callback = NaverLoginCallback(onSuccess, onError)
        NaverIdLoginSDK.authenticate(context, nid_callback)
    }
}
