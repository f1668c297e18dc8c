// Stand-in for the Kakao SDK utility: computes the app's key hash (Base64 SHA-1 of the signing
// certificate, or of the package name when the package has no signer, as under Robolectric).
package com.kakao.sdk.common.util

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import java.util.Base64

object Utility {
    fun getKeyHash(context: Context): String {
        val signer = try {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.firstOrNull()
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        val bytes = signer?.toByteArray() ?: context.packageName.toByteArray()
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes))
    }
}
