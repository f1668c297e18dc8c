// Stand-in for the Naver login SDK profile response: the profile of the logged-in account.
package com.navercorp.nid.profile.data

class NidProfileResponse internal constructor(val profile: NidProfile?)
