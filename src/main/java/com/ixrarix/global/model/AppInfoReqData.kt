/*
 * Carries three string fields for an app info request.
 */
package com.ixrarix.global.model

import com.google.gson.annotations.Expose

data class AppInfoReqData(@Expose val devcSeCd: String, @Expose val appOsSeCd: String, @Expose val lnggCd: String)
