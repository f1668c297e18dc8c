/*
 * Holds one process-wide login state, created lazily under a lock, with freely mutable fields.
 */
package com.ixrarix.global.model

import kotlin.LazyThreadSafetyMode

class LoginUserInfo {
    companion object {
        val shared: LoginUserInfo by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LoginUserInfo()
        }
    }

    var isLogin: Boolean = false
    var name: String? = null
}
