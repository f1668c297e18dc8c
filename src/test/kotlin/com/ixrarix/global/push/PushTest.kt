/*
 * Tests push handling. It checks the Marketing Cloud SDK device id that is stored at app start,
 * and the rules that let FirebaseMessagingService post a notification: marketing consent and
 * optional quiet hours, with default or stored bounds. It also covers token storage and a
 * notification click that goes through the splash to the main web view at the message's link.
 * deliveredAt moves Robolectric's clock to a set time and compares the notification count before
 * and after one receive, so each check stands on its own.
 */
package com.ixrarix.global.push

import android.app.NotificationManager
import android.os.SystemClock
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.ixrarix.global.activity.LHMainActivity
import com.ixrarix.global.activity.SplashActivity
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.salesforce.marketingcloud.MarketingCloudSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import res.R
import testsupport.AppTest
import java.util.Calendar

/** The service's package is instrumented so its System.currentTimeMillis reads Robolectric's clock, which [at] sets. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ixrarix.global.push"])
class PushTest : AppTest() {
    /**
     * Read on each use, because app.onCreate replaces the SDK instance.
     */
    private val sdk get() = MarketingCloudSdk.getInstance()!!
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Built lazily, once per test.
     */
    private val service by lazy { Robolectric.buildService(FirebaseMessagingService::class.java).create().get() }

    private fun receive(url: String = server.url + "global/en/event/7") = service.onMessageReceived(
        RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Sale").addData("linkUrl", url).build(),
    )

    /** Receives a message at [time] ("HH:mm", on a later day of the fake clock); true when it was posted. */
    private fun deliveredAt(time: String): Boolean {
        val (h, m) = time.split(":").map { it.toInt() }
        // Seconds and milliseconds stay as they are in this base; only the hour and minute come
        // from time.
        val day = Calendar.getInstance().apply { timeInMillis = SystemClock.uptimeMillis() + 86_400_000 }
        day.set(Calendar.HOUR_OF_DAY, h)
        day.set(Calendar.MINUTE, m)
        SystemClock.setCurrentTimeMillis(day.timeInMillis)
        val before = notifications.size
        receive()
        return notifications.size > before
    }

    @Test
    fun appStartStoresSdkDeviceIdOnceAndEnablesPush() {
        val deviceId = sdk.registrationManager.deviceId
        // The first SDK device id is stored under sfmcDeviceId at app start.
        assertEquals(deviceId, Preferences.shared.getString("sfmcDeviceId"))
        assertTrue(sdk.pushMessageManager.isPushEnabled)

        app.onCreate() // the next launch: a new SDK instance with its own device id
        assertNotEquals(deviceId, sdk.registrationManager.deviceId)
        // The stored id is kept: getPushDeviceId still reports the first id after the SDK's id
        // changes.
        assertEquals(deviceId, Utillity.getPushDeviceId())
        assertTrue(sdk.pushMessageManager.isPushEnabled)
    }

    @Test
    fun messagesPassOnlyWithMarketingConsentAndOutsideQuietHours() {
        // Without marketing consent nothing is posted, even at noon.
        assertFalse(deliveredAt("12:00"))
        Preferences.shared.putBoolean("marketing_push", true)
        // Consent alone applies no quiet hours, so 22:00 passes.
        assertTrue(deliveredAt("22:00"))

        Preferences.shared.putBoolean("etiquette_push", true)
        // With etiquette_push on and no stored bounds, 22:00 and 07:00 are held and 12:00 passes.
        // The default window therefore covers both of those night-side times.
        assertEquals(listOf(false, false, true), listOf("22:00", "07:00", "12:00").map(::deliveredAt))

        Preferences.shared.putString("etiquette_push_agree_start_time", "23:00")
        Preferences.shared.putString("etiquette_push_agree_end_time", "06:00")
        // Stored bounds of 23:00 to 06:00 replace the defaults. Now 22:00 and 07:00 pass, while
        // 23:30 and 05:00, on either side of midnight, are held.
        assertEquals(listOf(true, false, false, true), listOf("22:00", "23:30", "05:00", "07:00").map(::deliveredAt))

        // A new FCM token is stored under token.
        service.onNewToken("token-2")
        assertEquals("token-2", Preferences.shared.getString("token"))
    }

    @Test
    fun notificationClickOpensMainScreenOnTheMessageUrl() {
        Preferences.shared.putBoolean("marketing_push", true)
        val url = server.url + "global/en/event/7"
        receive(url)
        // single also asserts that exactly one notification was posted.
        val notification = notifications.single()
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        // The click starts the splash, not main directly. Starting it passes the url on through
        // main, whose web view then loads it.
        notification.contentIntent.send()
        val splash = nextStarted()
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        startIntent(splash)
        val webView = (startIntent(nextStarted()) as LHMainActivity).findViewById<WebView>(R.id.lhMainWv)
        waitUntil { shadowOf(webView).lastLoadedUrl == url }
    }
}
