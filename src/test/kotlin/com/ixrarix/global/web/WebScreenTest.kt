package com.ixrarix.global.web

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.ixrarix.global.activity.LHMainActivity
import com.ixrarix.util.Preferences
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import res.R
import testsupport.AppTest

/** The main screen past onboarding, its web view and the page's side of the bridge. */
abstract class WebScreenTest : AppTest() {
    lateinit var main: LHMainActivity
    lateinit var web: WebView
    val bridge get() = shadowOf(web).getJavascriptInterface("lhInterface") as WebInterface
    val js: String? get() = shadowOf(web).lastEvaluatedJavascript

    @Before
    fun openMain() {
        listOf("pref_app_guide", "pref_permission_guide", "pref_push_agree_init").forEach { Preferences.shared.putBoolean(it, true) }
        main = start(LHMainActivity::class.java)
        web = main.findViewById(R.id.lhMainWv)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(which: Int = DialogInterface.BUTTON_POSITIVE) = (latestDialog() as AlertDialog).click(which)

    fun message() = (latestDialog() as AlertDialog).message()

    /** Runs the TedPermission request the app has just made, for permissions granted beforehand. */
    fun allowPermission() {
        startIntent(nextStarted())
        idle()
    }

    /** Answers the TedPermission request the app has just made with a refusal. */
    fun refusePermission() {
        val ted = startIntent(nextStarted())
        val req = shadowOf(ted).lastRequestedPermission
        ted.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
    }
}
