/*
 * Callback that a country code row calls with the clicked view, which may be null, and its
 * CountryCode.
 */
package com.ixrarix.mobilekey.dialog

import android.view.View
import com.ixrarix.global.model.CountryCode

interface CoutryCodeItemClickListner {
    fun onItemClickListener(v:View?, countryCode: CountryCode)
}
