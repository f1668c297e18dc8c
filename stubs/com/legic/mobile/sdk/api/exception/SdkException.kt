/*
 * Stand-in for the LEGIC mobile SDK: thrown by a manager call the SDK refuses at once (not
 * registered, unsupported or inactive interface, file not deployed, no reader connected).
 */
package com.legic.mobile.sdk.api.exception

import com.legic.mobile.sdk.api.types.SdkStatus

class SdkException(val status: SdkStatus) : Exception(status.toString())
