/*
 * Tests SettingActivity under Robolectric: opening it from the web page's lhInterface, the three
 * push toggles, the biometric login row and the buttons that leave the screen. Each toggle change
 * is checked in Preferences and in the alert text with today's date. The consent map the server
 * holds for the stored sfmcDeviceId is checked too. The login flag is reset before each test, so
 * the biometric row starts from a logged-out state.
 */
package com.ixrarix.global.activity

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricPrompt
import com.ixrarix.global.model.LoginUserInfo
import com.ixrarix.global.web.WebInterface
import com.ixrarix.util.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import res.R
import testsupport.AppTest
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest : AppTest() {
    /**
     * The push id is read anew at each use because it can change within a test.
     */
    private val pushId get() = Preferences.shared.getString("sfmcDeviceId")

    @Before
    fun device() {
        // LoginUserInfo.shared lives for the whole process, so a login left by another test would
        // otherwise leak into this one.
        LoginUserInfo.shared.isLogin = false
    }

    private fun open() = start(SettingActivity::class.java)

    private fun SettingActivity.switch(id: Int) = findViewById<SwitchCompat>(id)

    /**
     * If the latest dialog is null or not an AlertDialog, this cast throws.
     */
    private fun alertText() = (latestDialog() as AlertDialog).message()

    /** Lets a request the screen might have sent reach the stand-in. */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    @Test
    fun opensFromWebPageWithVersionAndStoredToggles() {
        // Information and etiquette are stored on and marketing is left unset, so the toggles are
        // expected as true, false, true.
        Preferences.shared.putBoolean("information_push", true)
        Preferences.shared.putBoolean("etiquette_push", true)
        val webView = launchApp().findViewById<WebView>(R.id.lhMainWv)
        val dialogBefore = latestDialog()
        (shadowOf(webView).getJavascriptInterface("lhInterface") as WebInterface).openSetting()
        // openSetting only records an intent; starting it here runs SettingActivity through its
        // lifecycle.
        val setting = startIntent(nextStarted()) as SettingActivity
        assertTrue("Version 5.0.4" in texts(setting.window.decorView))
        val toggles = listOf(R.id.informationPushToggle, R.id.marketingPushToggle, R.id.etiquettePushToggle)
        assertEquals(listOf(true, false, true), toggles.map { setting.switch(it).isChecked })
        // Opening the screen must neither show a dialog nor send consent; settle gives a request
        // time to arrive before these checks.
        settle()
        assertSame(dialogBefore, latestDialog())
        assertEquals(emptyMap<String, Any>(), server.appApi.consents)
    }

    @Test
    fun eachPushToggleStoresAlertsAndSendsOnlyItsConsent() {
        Preferences.shared.putString("language", "ko")
        Preferences.shared.putBoolean("information_push", true)
        val now = Calendar.getInstance()
        // Calendar.MONTH counts from zero, hence the + 1 in the Korean date text.
        val date = "${now.get(Calendar.YEAR)}년 ${now.get(Calendar.MONTH) + 1}월 ${now.get(Calendar.DAY_OF_MONTH)}일"
        val setting = open()
        // Each flip adds its field to this map, so the server must end up holding every value
        // toggled so far.
        val sent = mutableMapOf("lnggCd" to "ko")
        fun flip(id: Int, pref: String, field: String, alert: String) {
            // Information starts on, so the first flip turns it off: the alert reads "Event and
            // news notifications off (date)" and infLnmAgmYn becomes N.
            setting.switch(id).performClick()
            val on = setting.switch(id).isChecked
            assertEquals(on, Preferences.shared.getBoolean(pref))
            assertEquals("$alert ${if (on) "on" else "off"} ($date)", alertText())
            sent[field] = if (on) "Y" else "N"
            // Waits until the server holds exactly the accumulated map under the current push id.
            waitUntil { server.appApi.consents[pushId] == sent }
        }
        flip(R.id.informationPushToggle, "information_push", "infLnmAgmYn", "Event and news notifications")
        flip(R.id.marketingPushToggle, "marketing_push", "mrktAgmYn", "Marketing notifications")
        flip(R.id.etiquettePushToggle, "etiquette_push", "tqttAgmYn", "Quiet hours")

        // Without a push id (SDK not initialised, none stored) the flag and alert still change, nothing is sent.
        removePushSdk()
        // The earlier flip turned marketing on, so this click turns it off.
        setting.switch(R.id.marketingPushToggle).performClick()
        assertFalse(Preferences.shared.getBoolean("marketing_push"))
        assertEquals("Marketing notifications off ($date)", alertText())
        settle()
        // The server still has only the earlier entry, because nothing can be sent without a push
        // id.
        assertEquals(1, server.appApi.consents.size)
    }

    @Test
    fun biometricRowNeedsLoginAndSensorAndTurnsOnOnlyAfterPromptSuccess() {
        // The BiometricManager shadow lets the test choose whether a sensor can authenticate.
        val sensor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        sensor.setCanAuthenticate(true)
        // The row is hidden when logged out even with a sensor, then hidden when logged in without
        // one; only both together show it.
        assertEquals(View.GONE, open().findViewById<View>(R.id.biometricLayout).visibility)
        LoginUserInfo.shared.isLogin = true
        sensor.setCanAuthenticate(false)
        assertEquals(View.GONE, open().findViewById<View>(R.id.biometricLayout).visibility)
        sensor.setCanAuthenticate(true)
        val setting = open()
        assertEquals(View.VISIBLE, setting.findViewById<View>(R.id.biometricLayout).visibility)
        val toggle = setting.switch(R.id.biometricToggle)
        // The stored flag is read fresh on each call, so every check sees the current value.
        val stored = { Preferences.shared.getBoolean("bioLogin") }
        // Clicking the toggle first asks for confirmation; the chosen button decides whether the
        // biometric prompt is shown.
        fun switchOn(answer: Int) {
            toggle.performClick()
            assertEquals("Use biometric authentication to log in?", alertText())
            (latestDialog() as AlertDialog).getButton(answer).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Declining leaves the switch off and stores nothing.
        switchOn(BUTTON_NEGATIVE)
        assertFalse(toggle.isChecked || stored())
        switchOn(BUTTON_POSITIVE)
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // One failed attempt followed by a user cancel must still leave the switch off and nothing
        // stored.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancel")
        settle()
        assertFalse(toggle.isChecked || stored())

        switchOn(BUTTON_POSITIVE)
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Only a successful prompt checks the switch and stores bioLogin.
        waitUntil { toggle.isChecked }
        assertTrue(stored())

        // Turning the switch off needs no confirmation or prompt, and it clears the flag at once.
        toggle.performClick()
        assertFalse(toggle.isChecked || stored())
    }

    @Test
    fun openSettingsShowsThisAppsSystemPageAndCloseFinishes() {
        val setting = open()
        setting.findViewById<View>(R.id.openSettingsButton).performClick()
        val next = nextStarted()
        // The settings button opens the system details page for the app's own package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        assertEquals("package:com.ixrarix.global", next.dataString)
        setting.findViewById<View>(R.id.closeButton).performClick()
        // The close button finishes the activity.
        assertTrue(setting.isFinishing)
    }
}
