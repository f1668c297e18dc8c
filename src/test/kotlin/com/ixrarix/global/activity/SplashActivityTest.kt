/*
 * Drives SplashActivity under Robolectric and checks where it leads. It covers the launch path to
 * LHMainActivity, the language it stores and sends with the app-info request, the update and error
 * alerts that the app-info answer triggers, and how deep links and a notification url become
 * extras on the next screen. Each test starts the splash through splash(), then reads the next
 * started intent or dialog that ScreenTest records. Tests that change the default Locale rely on
 * restoreLocale to put it back. Analytics events are read from ShadowAnalytics, which the Config
 * registers and whose firebase package it instruments so the shadow applies.
 */
package com.ixrarix.global.activity

import android.content.Intent
import android.net.Uri
import app.config.ServerConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixrarix.mobilekey.activity.MobileKeyActivity
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import testsupport.ShadowAnalytics

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class SplashActivityTest : ScreenTest() {
    /**
     * Captured when the test instance is built, before any test changes it. Locale.setDefault is
     * process-wide, so without restoreLocale a language set here would carry into later tests.
     */
    private val deviceLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(deviceLocale)

    /**
     * Starts SplashActivity with the given intent, by default an explicit one with no data or
     * extras. Tests use the returned value as the activity, for example to read its strings.
     */
    private fun splash(intent: Intent = Intent(app, SplashActivity::class.java)) =
        start(SplashActivity::class.java, intent)

    /**
     * Builds a VIEW intent for the uri but pins it to SplashActivity with setClass, so the splash
     * handles the link without intent resolution.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, SplashActivity::class.java)

    /**
     * Parameters of the one logged event with this name. single throws when the event was logged
     * zero or several times, so each call also checks that it fired exactly once.
     */
    private fun event(name: String) = ShadowAnalytics.events.single { it.first == name }.second

    @Test
    fun splashTakesDeviceLanguageLogsScreenAndOpensMain() {
        // No language is stored yet, so the device locale is expected to become the stored app
        // language.
        Locale.setDefault(Locale("ru"))
        // Starts the app the way the launcher does, so the manifest's launcher entry is covered
        // rather than an explicit intent.
        startIntent(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals(LHMainActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("ru", prefs.getString("language"))
        assertEquals("appSplash", event("screen_view").getString("screen_name"))
    }

    @Test
    fun languageRulesAndAppInfoRequestFields() {
        // The HTTP handler runs on the server's thread while the assertions read on the test
        // thread, hence a thread-safe list.
        val requests = CopyOnWriteArrayList<JsonObject>()
        // Replaces the default handler for this path so request bodies can be captured. The answer
        // requires a version low enough that the splash goes on to the next screen.
        server.http.removeContext("/api/app/info")
        server.http.createContext("/api/app/info") { ex ->
            requests += Gson().fromJson(ex.requestBody.reader(), JsonObject::class.java)
            val body = """{"code":"0000","data":{"reqAppVer":"5.0.0"}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // A German device language leads to en in the request, unlike Russian in the first test.
        Locale.setDefault(Locale.GERMAN)
        splash()
        nextStarted()
        // The whole JSON text is compared, so field order and the absence of other fields are part
        // of the check.
        assertEquals("""{"devcSeCd":"LH120002","appOsSeCd":"A","lnggCd":"en"}""", requests.last().toString())
        // A stored language wins over the device locale: Korean is the default, yet ja is both
        // sent and kept.
        prefs.putString("language", "ja")
        Locale.setDefault(Locale.KOREAN)
        splash()
        nextStarted()
        assertEquals("ja", requests.last()["lnggCd"].asString)
        assertEquals("ja", prefs.getString("language"))
    }

    @Test
    fun requiredVersionAboveCurrentShowsUpdateAlertOpeningMarket() {
        // Neither required version is above the current one, so each run goes straight to main.
        for (older in listOf("5.0.4", "4.10.0")) {
            server.appApi.requiredVersion = older
            splash()
            assertEquals(LHMainActivity::class.java.name, nextStarted().component!!.className)
        }
        // One patch step above: the splash must stop at the update alert instead of opening main.
        server.appApi.requiredVersion = "5.0.5"
        val activity = splash()
        val alert = nextDialog()
        assertEquals(activity.getString(R.string.updateRequiredMessage), alert.message())
        // The click is expected to end the app and also leave the store intent behind, which is
        // read next.
        assertExits { alert.click() }
        val market = nextStarted()
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.ixrarix.global", market.dataString)
    }

    @Test
    fun refusedOrFailedAppInfoShowsErrorAlertThatExits() {
        // First failure: the server refuses the app-info call.
        server.appApi.available = false
        splash()
        val refused = nextDialog()
        assertEquals(app.getString(R.string.appInfoErrorMessage), refused.message())
        // Second failure: the server address points where the connection itself fails. Both
        // failures are expected to show the same message.
        System.setProperty(ServerConfig.SERVER_URL, "http://127.0.0.1:9/")
        splash()
        val failed = nextDialog(refused)
        assertEquals(app.getString(R.string.appInfoErrorMessage), failed.message())
        assertExits { failed.click() }
    }

    @Test
    fun mobileKeyDeepLinkOpensKeyScreenAndLogsCampaign() {
        onboarded()
        // utm_content carries an encoded ampersand. This checks that it is decoded to A&B and not
        // split into an extra parameter.
        splash(link("lhapp://mobilekey?campaign=K1&utm_source=news&utm_medium=email&utm_term=spa" +
            "&utm_content=A%26B&utm_campaign=summer"))
        // The splash starts main first. Starting that intent makes main forward to
        // MobileKeyActivity, which is the next start.
        startIntent(nextStarted())
        val key = nextStarted()
        assertEquals(MobileKeyActivity::class.java.name, key.component!!.className)
        // The campaign value travels as the MobileKeyUri extra.
        assertEquals("K1", key.getStringExtra("MobileKeyUri"))
        // Both events must carry the same deeplink label and the same UTM fields mapped to source,
        // medium, term, content and campaign.
        for (name in listOf("campaign_details", "app_open")) {
            val params = event(name)
            assertEquals("캠패인>딥링크", params.getString("deeplink"))
            assertEquals(listOf("news", "email", "spa", "A&B", "summer"),
                listOf("source", "medium", "term", "content", "campaign").map { params.getString(it) })
        }
    }

    @Test
    fun deepLinksAndNotificationUrlRouteToMainWithTheirExtras() {
        // Each case pairs an intent with the extras main must receive; a null value asserts that
        // the extra is absent.
        val base = server.url
        // The cases cover several routes. HTML-escaped quotes in ccoDlyMsg come out as JSON. A
        // relative popup url gets the server base. An encoded absolute url on the server is
        // decoded, while a popup url on another host is dropped. processId on an https link
        // becomes MobileKeyUri. A browsable https link with no query resolves through the
        // manifest. Unknown lhapp hosts give no extras, a bad percent sequence does not break
        // routing, and a plain url extra passes through.
        val cases = listOf(
            link("lhapp://sso_login?ssoTkn=T1&ccoDlyMsg={&quot;m&quot;:&quot;hi&quot;}") to
                mapOf("ssoTkn" to "T1", "ccoDlyMsg" to """{"m":"hi"}""", "sso_login" to "sso_login"),
            link("lhapp://popupWebView?url=/global/en/event") to mapOf("popup_url" to base + "global/en/event"),
            link("lhapp://popupWebView?url=${Uri.encode(base + "a?b=1")}") to mapOf("popup_url" to base + "a?b=1"),
            link("lhapp://popupWebView?url=https://other.example/a") to mapOf("popup_url" to null),
            link("https://links.company.example/key?processId=P1") to mapOf("MobileKeyUri" to "P1"),
            // No query: the manifest's filter resolves the link to the splash, which routes it as any other.
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/global/en/offers"))
                .addCategory(Intent.CATEGORY_BROWSABLE).let { it.setComponent(it.resolveActivity(app.packageManager)) }
                to mapOf("MobileKeyUri" to null),
            link("lhapp://somewhere?x=1") to mapOf("popup_url" to null, "url" to null, "MobileKeyUri" to null),
            link("lhapp://somewhere?utm_source=50%off") to mapOf("url" to null),
            Intent(app, SplashActivity::class.java).putExtra("url", base + "offers") to mapOf("url" to base + "offers"),
        )
        // Each case starts a fresh splash. The intent's text is the assertion message, so a
        // failure names its case.
        for ((intent, extras) in cases) {
            splash(intent)
            val next = nextStarted()
            assertEquals(LHMainActivity::class.java.name, next.component!!.className)
            extras.forEach { (key, value) -> assertEquals(intent.toString(), value, next.getStringExtra(key)) }
        }
    }
}
