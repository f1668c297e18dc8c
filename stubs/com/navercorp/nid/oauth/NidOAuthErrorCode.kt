// Stand-in for the Naver login SDK error kinds: what the last Naver login or profile request failed on.
package com.navercorp.nid.oauth

enum class NidOAuthErrorCode(val code: Int) {
    NONE(0),
    NOT_INITIALIZED(1),
    NO_ACCOUNT(2),
    NOT_LOGGED_IN(3),
}
