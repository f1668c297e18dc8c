/*
 * Tests the JavaScript bridge the page calls (bridge) and the answers it returns by evaluating
 * script, read as js after idle(). It covers device and login state kept in Preferences and
 * LoginUserInfo, and biometric prompts. It covers SNS logins through the Naver, Kakao and
 * credential-manager SDKs, with quotes and newlines escaped in the answer. It also covers language
 * and consent updates sent to the server, calendar, analytics and screen-opening calls, exit
 * confirmation, and the mobile-key check against the Legic SDK. resetAccounts clears each SDK's
 * signed-in account and the login flag before every test, because these are shared statics.
 */
package com.ixrarix.global.web

import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.CalendarContract
import android.provider.Settings
import android.webkit.CookieManager
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import com.ixrarix.global.activity.SettingActivity
import com.ixrarix.global.model.LoginUserInfo
import com.ixrarix.mobilekey.activity.MobileKeyActivity
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.kakao.sdk.user.UserApiClient
import com.kakao.sdk.user.model.Account
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.types.LcConfirmationMethod
import com.legic.mobile.sdk.standin.LegicBackend
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.profile.data.NidProfile
import com.salesforce.marketingcloud.MarketingCloudSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import res.R
import testsupport.ShadowAnalytics
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class WebInterfaceTest : WebScreenTest() {
    /**
     * Read each time from the SDK instance, so the expected answer matches the current id.
     */
    private val pushId get() = MarketingCloudSdk.getInstance()!!.registrationManager.deviceId
    private val prefs get() = Preferences.shared

    @Before
    fun resetAccounts() {
        NaverIdLoginSDK.signedInAccount = null
        UserApiClient.instance.signedInAccount = null
        UserApiClient.instance.meError = null
        LoginUserInfo.shared.isLogin = false
        CredentialProviderPlayServicesImpl.signedInAccount = null
    }

    /**
     * Controls whether BiometricManager reports biometrics as usable.
     */
    private fun biometrics(on: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(on)

    @Test
    fun deviceInfoSendsTheRefreshTokenOnlyWithAutoLogin() {
        // With autoLogin on, the stored refresh token and true are sent to the page.
        prefs.putString("refreshToken", "rt")
        prefs.putBoolean("autoLogin", true)
        bridge.deviceInfo(); idle()
        assertEquals("receiveDeviceInfo('device-uuid', '$pushId', '5.0.4', 'rt', true)", js)
        prefs.putBoolean("autoLogin", false)
        // With autoLogin off and biometrics unavailable, the token slot is empty and the last
        // argument is false.
        biometrics(false)
        bridge.deviceInfo(); idle()
        assertEquals("receiveDeviceInfo('device-uuid', '$pushId', '5.0.4', '', false)", js)
    }

    @Test
    fun loginStateFollowsThePage() {
        // Y turns both login and autoLogin on.
        bridge.setLoginInfo("rt", "Y")
        assertTrue(LoginUserInfo.shared.isLogin && prefs.getBoolean("autoLogin"))
        // An empty token with N leaves the stored token unchanged and turns autoLogin off.
        bridge.setLoginInfo("", "N")
        assertEquals("rt", prefs.getString("refreshToken"))
        assertFalse(prefs.getBoolean("autoLogin"))

        // While bio login is on, isBioLogin returns true with the bio token; after N it returns
        // false with an empty token.
        bridge.setBioLogin("bt", "Y")
        bridge.getAppLoginInfo(); idle()
        assertEquals("receiveAppLoginInfo(true)", js)
        bridge.isBioLogin(); idle()
        assertEquals("receiveIsBioLogin(true, 'bt')", js)
        bridge.setBioLogin("bt", "N")
        bridge.isBioLogin(); idle()
        assertEquals("receiveIsBioLogin(false, '')", js)

        bridge.setBioLogin("bt", "Y")
        CookieManager.getInstance().setCookie(server.url, "sid=1")
        // logout clears login, bio login, the refresh token and the site's cookies.
        bridge.logout(); idle()
        assertFalse(LoginUserInfo.shared.isLogin || prefs.getBoolean("bioLogin"))
        assertEquals("", prefs.getString("refreshToken"))
        assertNull(CookieManager.getInstance().getCookie(server.url))
    }

    @Test
    fun bioAuthAnswersThePromptOnce() {
        prefs.putString("refreshToken", "rt")
        // The prompt answers through receiveBioAuth with the stored refresh token; the flag is
        // true only on success.
        bridge.requestBioAuth(); idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle()
        assertEquals("receiveBioAuth(true, 'rt')", js)
        bridge.requestBioAuth(); idle()
        // A user cancel answers false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled"); idle()
        assertEquals("receiveBioAuth(false, 'rt')", js)

        biometrics(false)
        prefs.putString("refreshToken", "rt2")
        // With biometrics unavailable no prompt shows, and one main-looper task answers false at
        // once.
        bridge.requestBioAuth()
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals("receiveBioAuth(false, 'rt2')", js)
        // The page gets that one answer: nothing follows it.
        web.evaluateJavascript("answered", null); idle()
        assertEquals("answered", js)
    }

    @Test
    fun snsLoginAnswersTheAccountEscaped() {
        // The apostrophe in the name is escaped so the answer stays a valid JS string.
        NaverIdLoginSDK.signedInAccount = NidProfile("Kim O'Neil", "kim@example.com", "010-1234-5678", "0101")
        // The Naver answer carries the SDK's access token and provider code N. The account's
        // email, phone and fourth value follow, then two empty slots and the escaped name.
        bridge.reqSnsLogin("N"); idle()
        assertEquals("receiveAppLoginInfo(true, '${NaverIdLoginSDK.getAccessToken()}', 'N', 'kim@example.com', '010-1234-5678', '0101', '', '', 'Kim O\\'Neil')", js)

        UserApiClient.instance.signedInAccount = Account("Lee\nMin", "lee@example.com", "010-9", "1231")
        bridge.reqSnsLogin("K"); idle()
        // For Kakao the token is 32 word characters, and the newline in the name is sent escaped
        // as backslash-n.
        assertTrue(js!!, js!!.matches(Regex("""receiveAppLoginInfo\(true, '\w{32}', 'K', 'lee@example.com', '010-9', '1231', '', '', 'Lee\\nMin'\)""")))
        // A failing profile request answers false.
        UserApiClient.instance.meError = java.io.IOException("offline")
        bridge.reqSnsLogin("K"); idle()
        assertEquals("receiveAppLoginInfo(false)", js)

        // With no Naver account, the answer is false.
        NaverIdLoginSDK.signedInAccount = null
        bridge.reqSnsLogin("N"); idle()
        assertEquals("receiveAppLoginInfo(false)", js)
    }

    @Test
    fun googleLoginAnswersTheDeviceAccountOrOffersToAddOne() {
        // Robolectric's credential service never answers; without it androidx takes the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // The Google answer fills the two slots left empty for other providers with the given and
        // family names. The full name is written family name first.
        CredentialProviderPlayServicesImpl.signedInAccount =
            CredentialProviderPlayServicesImpl.Account("park@example.com", "Ji'woo", "Park", "Ji'woo Park", "010-5555")
        bridge.reqSnsLogin("G")
        waitUntil { js?.startsWith("receiveAppLoginInfo") == true }
        assertTrue(js!!, js!!.matches(Regex("""receiveAppLoginInfo\(true, '\w{32}', 'G', 'park@example.com', '010-5555', '', 'Ji\\'woo', 'Park', 'Park Ji\\'woo'\)""")))
        val first = js
        CredentialProviderPlayServicesImpl.signedInAccount =
            CredentialProviderPlayServicesImpl.Account("park@example.com", "Ji'woo", null, "Ji'woo", "010-5555")
        // With no family name, that slot is empty and the full name is the given name alone,
        // without a stray space.
        bridge.reqSnsLogin("G")
        // Waits for a different answer, since the previous one is still in js.
        waitUntil { js != first }
        assertTrue(js!!, js!!.matches(Regex("""receiveAppLoginInfo\(true, '\w{32}', 'G', 'park@example.com', '010-5555', '', 'Ji\\'woo', '', 'Ji\\'woo'\)""")))

        CredentialProviderPlayServicesImpl.signedInAccount = null
        // With no account, false is answered and a dialog offers to add one in system settings.
        bridge.reqSnsLogin("G")
        waitUntil { latestDialog() != null }
        assertEquals("receiveAppLoginInfo(false)", js)
        assertEquals(main.getString(R.string.googleAccountMessage), message())
        click()
        assertEquals(Settings.ACTION_ADD_ACCOUNT, nextStarted().action)
    }

    @Test
    fun setLangCdStoresAppliesAndResendsConsent() {
        // With push consent not yet initialized, setting fr gives en as the app language and sends
        // no consent. runCatching lets the one-second wait time out.
        prefs.putBoolean("pref_push_agree_init", false)
        bridge.setLangCd("fr")
        assertEquals("en", Utillity.getLanguage())
        runCatching { waitUntil(1000) { pushId in server.appApi.consents } }
        assertFalse(pushId in server.appApi.consents)

        // Once initialized, ja is applied to the activity's configuration and the consent is sent
        // again with lnggCd ja.
        prefs.putBoolean("pref_push_agree_init", true)
        bridge.setLangCd("ja")
        assertEquals("ja", main.resources.configuration.locales[0].language)
        waitUntil { server.appApi.consents[pushId]?.get("lnggCd") == "ja" }
    }

    @Test
    fun saveCalendarOpensAnEventWithTheStay() {
        // Times arrive as fourteen digits, from year down to second. The intent's begin and end
        // extras hold them as local-time millis.
        bridge.saveCalendar("20250301150000", "20250303110000", "Stay", "Seoul")
        val event = nextStarted()
        assertEquals("vnd.android.cursor.item/event", event.type)
        assertEquals(GregorianCalendar(2025, 2, 1, 15, 0).timeInMillis, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(GregorianCalendar(2025, 2, 3, 11, 0).timeInMillis, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Stay", event.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Seoul", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
    }

    @Test
    @Config(shadows = [ShadowAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
    fun analyticsGetsTypedParameters() {
        // Numeric strings and numbers become doubles, and an overlong string is cut to 500
        // characters. items becomes a Bundle array whose count fields are ints, with an empty
        // string read as 0.
        bridge.logEvent("purchase", """{"value":"12.5","tax":1,"currency":"KRW","screen_class":"${"s".repeat(600)}",
            "items":[{"item_id":"R1","quantity":"2","total_qty":3,"index":"","price":"99.9"}]}""")
        val (name, b) = ShadowAnalytics.events.single()
        assertEquals("purchase", name)
        assertEquals(12.5, b.getDouble("value"), 0.0)
        assertEquals(1.0, b.getDouble("tax"), 0.0)
        assertEquals("KRW", b.getString("currency"))
        assertEquals(500, b.getString("screen_class")!!.length)
        val item = b.getParcelableArray("items", Bundle::class.java)!!.single()
        // The -1 default proves each key is present as an int.
        assertEquals(listOf(2, 3, 0), listOf("quantity", "total_qty", "index").map { item.getInt(it, -1) })
        assertEquals(99.9, item.getDouble("price"), 0.0)
        assertEquals("R1", item.getString("item_id"))

        // Unparseable JSON still logs the event, with no parameters; a null parameter string logs
        // nothing.
        bridge.logEventGA("view", "{not json")
        bridge.logEventGA("skipped", null)
        assertEquals("view", ShadowAnalytics.events.last().first)
        assertTrue(ShadowAnalytics.events.last().second.isEmpty && ShadowAnalytics.events.size == 2)

        // user_id goes to the user-id call and other names go to user properties, as
        // ShadowAnalytics records them.
        bridge.setUserProperty("user_id", "u1")
        bridge.setUserProperty("tier", "gold")
        assertEquals(listOf("id=u1", "tier=gold"), ShadowAnalytics.calls)
    }

    /** Calls exit() as WebView does, on its own thread with a Looper, then runs what it posted. */
    private fun exitFromPage() {
        val page = bridge
        // quitSafely lets the queued exit call run before the thread ends, and join waits for
        // that.
        HandlerThread("JavaBridge").apply { start(); Handler(looper).post { page.exit() }; quitSafely(); join() }
        idle()
    }

    @Test
    fun exitAsksOnceAndFinishesOnConfirm() {
        // The first call shows the exit question.
        exitFromPage()
        val dialog = latestDialog()
        assertEquals(main.getString(R.string.exitAppMessage), message())
        // A second call while the dialog shows reuses the same dialog.
        exitFromPage()
        assertSame(dialog, latestDialog())
        // The negative button dismisses without finishing, and a later call builds a new dialog.
        click(BUTTON_NEGATIVE)
        assertFalse(main.isFinishing)
        exitFromPage()
        assertNotSame(dialog, latestDialog())
        assertTrue(latestDialog()!!.isShowing)
        // finish() ends the process: the exit is stopped here and seen as a SecurityException.
        System.setSecurityManager(object : SecurityManager() {
            // Only exit is refused; other permission checks pass so the test can go on.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: java.security.Permission?) {}
        })
        try {
            assertThrows(SecurityException::class.java) { click() }
            // finish ran before the exit attempt.
            assertTrue(main.isFinishing)
        } finally {
            System.setSecurityManager(null)
        }
    }

    @Test
    fun pageOpensScreensAndTools() {
        // The toast shows the page's text unchanged.
        bridge.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        bridge.openSetting()
        assertEquals(SettingActivity::class.java.name, nextStarted().component!!.className)
        bridge.moveToBrowser("https://example.com/a")
        nextStarted().let { assertEquals(Intent.ACTION_VIEW to "https://example.com/a", it.action to it.dataString) }
        // mobileKey opens the key screen with the process id as MobileKeyUri.
        bridge.mobileKey("P7")
        nextStarted().let { assertEquals(MobileKeyActivity::class.java.name to "P7", it.component!!.className to it.getStringExtra("MobileKeyUri")) }
        // No Play Store here: the review flow fails quietly and nothing opens.
        bridge.requestInAppReview(); idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun hasMobileKeyReportsAValidKeyAndTheProcess() {
        // Clears SDK and backend state, so no key left by an earlier test counts.
        LegicMobileSdkManager.resetStandIn(); LegicBackend.reset()
        // The stored process id is reported whether or not a valid key exists.
        prefs.putString("mobileKeyProcessId", "P7")
        bridge.hasMobileKey(); idle()
        assertEquals("resultHasMobileKey(false, 'P7')", js)

        val sdk = LegicMobileSdkManager.getInstance(app)
        // Registers device d1 and deploys a key whose check-in and check-out times span the
        // present. Synchronizing then brings the key into the SDK.
        sdk.initiateRegistrationWithBackend("d1", LcConfirmationMethod.NONE)
        sdk.registerWithBackend(LegicBackend.issueRegistrationToken("d1")); idle()
        LegicBackend.deployNeonFile("d1", "Room", mapOf("reservationId" to "R1", "room" to "1203",
            "checkIn" to "2020-01-01T15:00:00+0900", "checkOut" to "2099-01-01T11:00:00+0900"))
        sdk.synchronizeWithBackend(); idle()
        bridge.hasMobileKey(); idle()
        assertEquals("resultHasMobileKey(true, 'P7')", js)
    }
}
