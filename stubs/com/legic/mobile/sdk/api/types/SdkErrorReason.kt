/*
 * Stand-in for the LEGIC mobile SDK: why an SDK action failed. reasonType says where it failed;
 * sdkErrorCode is the SDK's own code (SDK_ERROR), errorCode the back-end or HTTP code
 * (BACKEND_ERROR / HTTP_ERROR). A successful status carries Type.NONE.
 */
package com.legic.mobile.sdk.api.types

class SdkErrorReason(
    val reasonType: Type,
    val sdkErrorCode: Int = 0,
    val errorCode: Int = 0,
    val description: String = ""
) {
    enum class Type {
        NONE,
        SDK_ERROR,
        BACKEND_ERROR,
        HTTP_ERROR
    }

    override fun toString(): String =
        "SdkErrorReason(type=$reasonType, sdkErrorCode=$sdkErrorCode, errorCode=$errorCode, description=$description)"
}
