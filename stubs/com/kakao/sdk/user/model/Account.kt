// Stand-in for the Kakao SDK account: the profile fields of a signed-in Kakao user.
package com.kakao.sdk.user.model

/** Public constructor is test set-up: build the account given to UserApiClient.instance.signedInAccount. */
class Account(
    val name: String?,
    val email: String?,
    val phoneNumber: String?,
    val birthday: String?,
)
