/*
 * Stand-in for the LEGIC mobile SDK: a sub file of a neon file, named by its LC project id.
 */
package com.legic.mobile.sdk.api.types

class NeonSubFile(val lcProjectId: Long) {
    override fun toString(): String = "NeonSubFile(lcProjectId=$lcProjectId)"
}
