/*
 * Carries one social login result for the Google, Kakao and Naver flows; authKey holds that
 * provider's token.
 */
package com.ixrarix.global.sns

data class SnsUserInfo(
    val sns : String?       /* G:구글 / N:네이버 / K:카카오 */
    , val authKey : String?
    , val lastName : String?
    , val firstName : String?
    , val fullName : String?
    , val email : String?
    , val mobile : String?
    , val birthday : String?
)
