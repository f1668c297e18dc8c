/*
 * Drives LHMainActivity's onboarding and push-consent dialogs under Robolectric. ScreenTest
 * helpers preset the onboarding flags, answer the notification permission screen and wait for each
 * next dialog. Each test checks what lands in Preferences and which consent map the server holds
 * for the stored sfmcDeviceId. The cases are a first start, the rewards button, a refused
 * permission, a missing push id, a consent server error, a popup deep link and a consent resend on
 * resume.
 */
package com.ixrarix.global.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R

@RunWith(RobolectricTestRunner::class)
class LHMainActivityTest : ScreenTest() {
    /**
     * Every expected consent has tqttAgmYn set to N, so each test names only the fields it varies.
     */
    private fun consent(vararg pairs: Pair<String, String>) = mapOf("tqttAgmYn" to "N", *pairs)

    /**
     * The consent the server holds for the push id now in Preferences, or null if it holds none.
     */
    private val stored get() = server.appApi.consents[prefs.getString("sfmcDeviceId")]

    /**
     * The dialogs include today's date in a locale-specific pattern, so the expected text is
     * formatted at run time.
     */
    private fun today(pattern: String, locale: Locale) = SimpleDateFormat(pattern, locale).format(Date())

    /**
     * The splash has finished once headerLayout is GONE.
     */
    private fun LHMainActivity.splashFaded() = findViewById<View>(R.id.headerLayout).visibility == View.GONE

    @Test
    fun firstStartWalksOnboardingAndSendsConsent() {
        val main = launchApp()
        // On a first start the steps come in this order: guide, permission guide, the system
        // permission screen, push choice, information notice, then marketing notice.
        val guide = nextDialog().apply { assertTrue(shows(main.getString(R.string.guideMessage))) }
        guide.click()
        val permissions = nextDialog(guide).apply { assertTrue(shows(main.getString(R.string.permissionGuideMessage))) }
        permissions.click()
        answerNotificationPermission(true)
        val choice = nextDialog(permissions)
        // Only item 0 is checked; the notices and the consent below show this as information on
        // and marketing off.
        choice.listView.performItemClick(null, 0, 0)
        choice.click()
        val info = nextDialog(choice)
        val date = today("M, d, yyyy", Locale.US)
        assertEquals(main.getString(R.string.info_push_agree, date), info.message())
        // The consent has already been sent when the information notice appears, before that
        // notice is dismissed.
        assertEquals(consent("infLnmAgmYn" to "Y", "mrktAgmYn" to "N", "lnggCd" to "en"), stored)
        info.click()
        val marketing = nextDialog(info)
        assertEquals(main.getString(R.string.marketing_push_disagree, date), marketing.message())
        marketing.click()
        waitUntil { main.splashFaded() }
        // After the splash fades, the logo is fully transparent and the navigation bar takes the
        // app colour.
        assertEquals(0f, main.findViewById<View>(R.id.logoImage).alpha)
        assertEquals(main.getColor(R.color.navigationBar), main.window.navigationBarColor)
        assertTrue(prefs.getBoolean("information_push") && !prefs.getBoolean("marketing_push"))
    }

    @Test
    fun guideRewardsButtonLoadsRewardsLoginThenPermissionGuide() {
        prefs.putString("language", "ko")
        val main = launchApp()
        val guide = nextDialog()
        // The neutral button on the guide loads the rewards login page under the stored language,
        // and the permission guide still follows it.
        guide.click(DialogInterface.BUTTON_NEUTRAL)
        waitUntil { shadowOf(webView(main)).lastLoadedUrl == server.url + "global/ko/login/rewards" }
        assertTrue(nextDialog(guide).shows(main.getString(R.string.permissionGuideMessage)))
    }

    @Test
    fun refusedNotificationPermissionSendsNoToBoth() {
        // pref_push_agree_init is left unset, so the push consent step still runs.
        onboarded("pref_app_guide", "pref_permission_guide")
        prefs.putString("language", "ja")
        val main = main().get()
        // Refusing the permission skips the choice dialog. Both consents go out as N, and the
        // notice shows the disagree text dated in the Japanese pattern.
        answerNotificationPermission(false)
        val info = nextDialog()
        assertEquals(main.getString(R.string.info_push_disagree, today("yyyy年 M月 d日", Locale.JAPAN)), info.message())
        assertEquals(consent("infLnmAgmYn" to "N", "mrktAgmYn" to "N", "lnggCd" to "ja"), stored)
        // Once answered, the consent step is marked done.
        assertTrue(prefs.getBoolean("pref_push_agree_init"))
    }

    @Test
    fun withoutPushIdChoicesAreOnlyStored() {
        // Without the push SDK there is no push id. The choices are only saved: nothing is sent
        // and no notice follows the choice dialog.
        removePushSdk()
        onboarded("pref_app_guide", "pref_permission_guide")
        val main = main().get()
        answerNotificationPermission(true)
        val choice = nextDialog()
        // Clicking items 0 and 1 checks both options, so both flags end up true.
        choice.listView.performItemClick(null, 0, 0)
        choice.listView.performItemClick(null, 1, 1)
        choice.click()
        waitUntil { main.splashFaded() }
        assertSame(choice, latestDialog())
        assertTrue(server.appApi.consents.isEmpty())
        assertTrue(prefs.getBoolean("information_push") && prefs.getBoolean("marketing_push"))
    }

    @Test
    fun consentServerErrorShowsErrorAlertThatExits() {
        onboarded("pref_app_guide", "pref_permission_guide")
        // With the consent API unavailable, the request fails and the error dialog must appear.
        server.appApi.available = false
        val main = main().get()
        answerNotificationPermission(true)
        val choice = nextDialog()
        choice.click()
        val error = nextDialog(choice)
        assertEquals(main.getString(R.string.error_message), error.message())
        // Clicking the error dialog must end the process; assertExits catches the exit.
        assertExits { error.click() }
    }

    @Test
    fun runningMainTakesPopupLinkFromSplashIntoPopupScreen() {
        // With no arguments, all three onboarding steps are marked done, so no dialog interrupts.
        onboarded()
        val main = main()
        // SplashActivity gets the deep link, and its routed intent is delivered to the running
        // main screen. The main screen then opens PopupWebActivity on the link's relative url
        // resolved against the server.
        start(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("lhapp://popupWebView?url=/global/en/event")))
        val routed = shadowOf(app).nextStartedActivity
        main.newIntent(routed)
        val popup = startIntent(nextStarted())
        assertTrue(popup is PopupWebActivity)
        waitUntil { shadowOf(webView(popup)).lastLoadedUrl == server.url + "global/en/event" }
    }

    @Test
    fun resumeResendsStoredConsentOnceQuietlyWhenPushIdAppears() {
        onboarded()
        // Information push is on but no push id is stored. Once a push id appears, consent must be
        // sent without any dialog.
        prefs.putBoolean("information_push", true)
        prefs.remove("sfmcDeviceId")
        val main = main()
        waitUntil { stored != null }
        assertEquals(consent("infLnmAgmYn" to "Y", "mrktAgmYn" to "N", "lnggCd" to "en"), stored)
        assertEquals(null, latestDialog())
        server.appApi.consents.clear()
        main.pause().resume()
        // runCatching turns waitUntil's timeout into a failure, so isFailure means no second
        // consent arrived within 1000 ms after pause and resume.
        assertTrue(runCatching { waitUntil(1_000) { server.appApi.consents.isNotEmpty() } }.isFailure)
    }
}
