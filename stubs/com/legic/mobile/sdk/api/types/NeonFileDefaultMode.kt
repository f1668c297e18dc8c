/*
 * Stand-in for the LEGIC mobile SDK: for what a neon file is made the default one a reader reads.
 */
package com.legic.mobile.sdk.api.types

enum class NeonFileDefaultMode {
    LC_PROJECT_DEFAULT
}
