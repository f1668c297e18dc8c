/*
 * Groups device and app helpers around the Preferences store: a device identifier, the push
 * registration id, the UI language, a phone number format check and an in-app review prompt.
 * getDevicesUUID and getPushDeviceId cache their results under "uuid" and "sfmcDeviceId" and
 * return the stored value on later calls. setLanguage writes "language" and applies it to the
 * default locale and the given context's resources, and getLanguage reads it back.
 */
package com.ixrarix.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.core.content.ContextCompat
import logging.AppLogger
import com.salesforce.marketingcloud.MarketingCloudSdk
import android.util.Log
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Locale
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

object Utillity {

    @SuppressLint("HardwareIds", "MissingPermission")
    fun getDevicesUUID(context: Context): String {
        // A non-empty stored id returns at once, so an id computed once stays fixed for later
        // calls.
        var deviceId: String = Preferences.shared.getString("uuid")
        if (deviceId.length > 0) {
            return deviceId
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Without READ_PHONE_STATE, deviceId stays as read from preferences and is stored back
            // unchanged, so the next call runs this check again.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val tManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Concatenating with "" turns a null from the getter into the text "null" instead
                // of throwing.
                val tmDevice: String =
                    "" + tManager.getDeviceId()
                val tmSerial: String =
                    "" + tManager.getSimSerialNumber()
                val androidId: String =
                    "" + Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                    )
                // The ANDROID_ID hash supplies the high 64 bits; the device id hash shifted left
                // 32 and OR-ed with the SIM serial hash supplies the low 64 bits.
                val deviceUuid =
                    UUID(
                        androidId.hashCode().toLong(),
                        tmDevice.hashCode()
                            .toLong() shl 32 or tmSerial.hashCode().toLong()
                    )
                deviceId = deviceUuid.toString()
            }
        } else {
            val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
            try {
                val wvDrm = MediaDrm(WIDEVINE_UUID)
                // The MediaDrm session is closed right after the property is read.
                val widevineId: ByteArray = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                wvDrm.close()
                deviceId = Base64.encodeToString(widevineId, Base64.DEFAULT)
                // Base64.DEFAULT inserts line breaks, including a trailing newline, and trim
                // removes the trailing one.
                deviceId = deviceId.trim()
            } catch (e: UnsupportedSchemeException) {
                AppLogger.debug("## UUID UnsupportedSchemeException - ")

            }
        }
        // Written on every path that reaches here, even when no id could be derived.
        Preferences.shared.putString("uuid", deviceId)
        return deviceId
    }

    fun getLanguage(): String {
        return Preferences.shared.getString("language", "")
    }

    fun getPushDeviceId(): String {
        val storedDeviceId: String = Preferences.shared.getString("sfmcDeviceId")
        AppLogger.debug("## SFMC GET_DEVICE_ID : " + storedDeviceId)
        return if (storedDeviceId.length == 0) {
            var deviceId: String = ""
            try {
                // Any exception leaves deviceId empty; an empty result is not cached, so the next
                // call asks the SDK again.
                deviceId =
                    MarketingCloudSdk.getInstance()?.registrationManager?.deviceId.orEmpty()
            } catch (e: Exception) {
            }
            AppLogger.info("## SFMC GET_DEVICE_ID : " + deviceId)
            if(deviceId.length > 0){
                Preferences.shared.putString("sfmcDeviceId", deviceId)
            }
            deviceId
        } else storedDeviceId
    }

    fun isPhoneNumberCheck(cellphoneNumber: String): Boolean {
        // Accepts a 010–019 prefix, optional dashes, closing parentheses or spaces, a 3–4 digit
        // middle block and a 4-digit last block, with optional surrounding whitespace; for example
        // "010-1234-5678" and "0111235678" match, while "02-123-4567" does not.
        val p: Pattern =
            Pattern.compile("^\\s*(010|011|012|013|014|015|016|017|018|019)(-|\\)|\\s)*(\\d{3,4})(-|\\s)*(\\d{4})\\s*\$")
        val m: Matcher = p.matcher(cellphoneNumber)
        return m.matches()
    }

    fun requestAppReview(activity: Activity) {
        val reviewManager = ReviewManagerFactory.create(activity)
        // requestReviewFlow is asynchronous; the listener runs later and launches the review flow
        // only if the request succeeded, otherwise it logs the failure.
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                AppLogger.debug("## APP REVIEW IS SUCCESS ")
                val reviewInfo = task.result
                reviewManager.launchReviewFlow(activity, reviewInfo)
            } else {
                AppLogger.debug("## APP REVIEW IS FAIL : " + Log.getStackTraceString(task.exception))
            }
        }
    }

    fun setLanguage(context: Context, langCd: String) {
        Preferences.shared.putString("language", langCd)
        // Updates the JVM default locale and this context's resources; contexts that already exist
        // keep their own configuration.
        Locale.setDefault(Locale(langCd))
        val config = Configuration()
        config.setLocale(Locale(langCd))
        context.getResources()
            .updateConfiguration(config, context.getResources().getDisplayMetrics())
    }

}
