package com.ixrarix.global.sns

import android.content.Context
import app.config.ServerConfig
import com.navercorp.nid.NaverIdLoginSDK
import res.R.string as StringResources

/**
 * Naver SignIn Method
 *
 */
class NaverLogin(context: Context) {

    /**
     * The id and the secret both follow ServerConfig.isLive(), so they always belong to the same
     * environment. This runs in the constructor, before any login().
     */
    init {
        val initClientId: String
        val initClientSecret: String
        if(ServerConfig.isLive()) {
            initClientId = context.getString(StringResources.naverClientIdLive)
        } else {
            initClientId = context.getString(StringResources.naverClientIdDev)
        }
        if(ServerConfig.isLive()) {
            initClientSecret = context.getString(StringResources.naverClientSecretLive)
        } else {
            initClientSecret = context.getString(StringResources.naverClientSecretDev)
        }
        val initClientName = context.getString(StringResources.naverClientName)
        NaverIdLoginSDK.initialize(context, initClientId, initClientSecret, initClientName)
        NaverIdLoginSDK.showDevelopersLog(false)

    }

    /**
     * The result arrives through NaverLoginCallback, not as a return value.
     */
    fun login(context: Context, onSuccess: (SnsUserInfo) -> Unit, onError: (String?) -> Unit) {
        val nid_callback = NaverLoginCallback(onSuccess, onError)
        NaverIdLoginSDK.authenticate(context, nid_callback)
    }
}
