// Stand-in for the Kakao SDK initializer: records the app key that the other Kakao stand-ins
// require before they answer.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    @Volatile
    private var appKey: String? = null

    internal val isInitialized: Boolean
        get() = appKey != null

    /** Fails on a blank [appKey]; [context] is not needed by the stand-in. */
    fun init(context: Context, appKey: String) {
        require(appKey.isNotBlank()) { "Kakao app key is blank" }
        this.appKey = appKey
    }
}
