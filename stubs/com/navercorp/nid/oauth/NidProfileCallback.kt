// Stand-in for the Naver login SDK API callback: onError, onFailure or onSuccess with the result.
package com.navercorp.nid.oauth

interface NidProfileCallback<T> {
    fun onError(errorCode: Int, message: String)

    fun onFailure(httpStatus: Int, message: String)

    fun onSuccess(result: T)
}
