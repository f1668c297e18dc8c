// Stand-in for the Kakao SDK account: the profile fields of a signed-in Kakao user.
package com.kakao.sdk.user.model

/** Public constructor is test set-up: build the account given to UserApiClient.instance.signedInAccount. */
class Account(
    private val name: String?,
    private val email: String?,
    private val phoneNumber: String?,
    private val birthday: String?,
) {
    /** Name. */
    fun d(): String? = name

    /** Email. */
    fun b(): String? = email

    /** Phone number. */
    fun e(): String? = phoneNumber

    /** Birthday. */
    fun a(): String? = birthday
}
