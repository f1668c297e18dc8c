// Stand-in for the Kakao SDK user: the result of UserApiClient.me, wrapping the signed-in account.
package com.kakao.sdk.user.model

class User internal constructor(val kakaoAccount: Account?)
