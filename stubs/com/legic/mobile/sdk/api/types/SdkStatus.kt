/*
 * Stand-in for the LEGIC mobile SDK: the outcome of an SDK action, passed to the listeners.
 * error names what went wrong (OK on success) and reason says where and with which code.
 */
package com.legic.mobile.sdk.api.types

class SdkStatus(val error: Error, val reason: SdkErrorReason) {

    val isSuccess: Boolean
        get() = error == Error.OK

    enum class Error(val code: Int) {
        OK(0),
        INVALID_DATA(1),
        NOT_REGISTERED(2),
        REGISTRATION_REJECTED(3),
        FILE_NOT_DEPLOYED(4),
        INTERFACE_NOT_SUPPORTED(5),
        INTERFACE_NOT_ACTIVE(6),
        NO_READER_CONNECTED(7)
    }

    override fun toString(): String = if (isSuccess) "SdkStatus(OK)" else "SdkStatus(${error.name}, $reason)"

    companion object {
        fun success(): SdkStatus = SdkStatus(Error.OK, SdkErrorReason(SdkErrorReason.Type.NONE))

        /** A failure inside the SDK (wrong use: invalid data, unsupported interface, ...). */
        fun sdkError(error: Error, description: String): SdkStatus =
            SdkStatus(error, SdkErrorReason(SdkErrorReason.Type.SDK_ERROR, sdkErrorCode = error.code, description = description))

        /** A failure the back end answered, with its error code. */
        fun backendError(error: Error, backendCode: Int, description: String): SdkStatus =
            SdkStatus(error, SdkErrorReason(SdkErrorReason.Type.BACKEND_ERROR, sdkErrorCode = error.code, errorCode = backendCode, description = description))
    }
}
