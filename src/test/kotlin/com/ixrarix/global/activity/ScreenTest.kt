package com.ixrarix.global.activity

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.ixrarix.util.Preferences
import java.security.Permission
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import res.R
import testsupport.AppTest

/** Shared by the screen tests: onboarding flags, the main screen's controller, dialogs, exits. */
abstract class ScreenTest : AppTest() {
    private val mains = mutableListOf<ActivityController<LHMainActivity>>()
    val prefs get() = Preferences.shared

    @After
    fun closeMains() = mains.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    /** Stores the language and the flags of the onboarding steps given (all by default) as done. */
    fun onboarded(vararg steps: String = arrayOf("pref_app_guide", "pref_permission_guide", "pref_push_agree_init")) {
        prefs.putString("language", "en")
        steps.forEach { prefs.putBoolean(it, true) }
    }

    fun main(intent: Intent = Intent(app, LHMainActivity::class.java)) =
        Robolectric.buildActivity(LHMainActivity::class.java, intent).setup().also { mains += it }

    /** Runs the permission screen that TedPermission opens and answers it. */
    fun answerNotificationPermission(grant: Boolean) {
        if (grant) shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val ted = startIntent(nextStarted())
        if (!grant) ted.onRequestPermissionsResult(10, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.lhMainWv)

    /** The next dialog shown after [previous]. */
    fun nextDialog(previous: Dialog? = null): AlertDialog {
        waitUntil { latestDialog().let { it != null && it !== previous && it.isShowing } }
        return latestDialog() as AlertDialog
    }

    fun AlertDialog.shows(text: String) = texts(window!!.decorView).contains(text)

    /** Asserts that [block] ends the process; the exit is stopped here by a security manager. */
    @Suppress("DEPRECATION")
    fun assertExits(block: () -> Unit) {
        val exit = SecurityException("exit")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw exit
            override fun checkPermission(perm: Permission) {}
        })
        try {
            assertTrue(runCatching(block).exceptionOrNull() === exit)
        } finally {
            System.setSecurityManager(null)
        }
    }
}
