// Stand-in for the Kakao SDK OAuth token: the access token issued by a UserApiClient login.
package com.kakao.sdk.auth.model

class OAuthToken internal constructor(val accessToken: String)
