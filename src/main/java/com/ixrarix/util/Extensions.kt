/*
 * Small extension helpers for Y/N flags, density conversion, view-model context access,
 * share-intent Uris, screen-width checks, system bar heights, toasts and a short vibration.
 */
package com.ixrarix.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.TypedValue
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel

fun Boolean.toYn() = if (this) "Y" else "N"

/**
 * Only the exact string "Y" gives true. Values like "y", "yes" or "" give false.
 */
fun String.toYn() = if (this == "Y") true else false

/**
 * Scales by screen density; for example, 10 dp at density 2.0 gives 20 px.
 */
fun Context.dpToPx(dp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        this.resources.displayMetrics
    )
}

/**
 * Returns the application context, so it is valid for the whole process and unsuitable for themed
 * UI inflation.
 */
val AndroidViewModel.context: Context
    get() = this.getApplication<android.app.Application>().applicationContext

/**
 * Always reads EXTRA_STREAM. It uses the type-safe overload on API 33 and above and a cast below
 * that, giving null when the extra is missing or not a Uri.
 */
fun Intent.getParcelableExtraEx(key: String): Uri? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
        getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
    }

}

fun AndroidViewModel.isFoldalbe(): Boolean {
    val displayMetrics = this.getApplication<android.app.Application>().applicationContext.resources?.displayMetrics
    // True only when the raw pixel width exceeds 1600. A width of exactly 1600 or missing display
    // metrics gives false.
    return displayMetrics?.widthPixels?.let { width -> width > 1600 } ?: false
}

/**
 * To get navigation bar height
 */
fun FragmentActivity.navigationBarHeight(): Int {
    var result = 0
    // Looks up the platform dimension resource. An id of 0 means it was not found, and the method
    // returns 0.
    val resourceId = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android")
    if (resourceId > 0) {
        // toInt truncates, so a fractional height of 63.9 px becomes 63.
        result = this.getResources().getDimension(resourceId).toInt()
    }

    return result
}

fun Context.showToast(msg : String){
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * To get status bar height
 */
fun FragmentActivity.statusBarHeight(): Int {
    var result = 0
    // Uses the same lookup as navigationBarHeight, returning 0 when the resource is absent.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        result = resources.getDimension(resourceId).toInt()
    }

    return result
}

fun AppCompatActivity.vibrate() {
    // API 31 and above get the default vibrator from VibratorManager, while older versions use the
    // legacy vibrator service.
    val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        val vibratorManager =
            getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vibratorManager.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    // One 100 ms pulse at the device's default strength.
    vibrator.vibrate(
        VibrationEffect.createOneShot(
            100,
            VibrationEffect.DEFAULT_AMPLITUDE
        )
    )
}
