// Stand-in for the Naver login SDK profile: the fields of a signed-in Naver user.
package com.navercorp.nid.profile.data

/** Public constructor is test set-up: build the account given to NaverIdLoginSDK.signedInAccount. */
data class NidProfile(
    val name: String?,
    val email: String?,
    val mobile: String?,
    val birthday: String?,
)
