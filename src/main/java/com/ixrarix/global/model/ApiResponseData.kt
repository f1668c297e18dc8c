/*
 * Holds a response's code, message and timestamp as strings.
 */
package com.ixrarix.global.model

import kotlinx.serialization.Serializable

/**
 * All three fields lack defaults, so decoding requires each key.
 */
@Serializable
data class ApiResponseData(val code:String, val message:String, val timestamp:String)
