/*
 * Tests shouldOverrideUrlLoading of the web view's client, which sorts each address the page
 * navigates to. lhapp links act inside the app: history back, loads in the browser or main view,
 * settings and popups. Web links load in place and image links download. Other schemes and intent:
 * links open the matching app or its store page, and links nothing can take leave the app as it
 * is. open builds a main-frame GET request with a user gesture. The last test checks that SSL
 * errors are cancelled unless the server property is DEV.
 */
package com.ixrarix.global.web

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import app.config.ServerConfig
import com.ixrarix.global.activity.PopupWebActivity
import com.ixrarix.global.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlLoadingWebViewClientTest : WebScreenTest() {
    private fun open(url: String): Boolean = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** The action and data of what the app starts for [url]. */
    private fun opened(url: String): Pair<String?, String?> {
        // The link must be claimed (true) before the next start is read, so a link handed back to
        // the web view fails here.
        assertTrue(open(url))
        return nextStarted().let { it.action to it.dataString }
    }

    @Test
    fun appLinksActInTheApp() {
        shadowOf(web).setCanGoBack(true)
        // With history present, goHistoryBack calls goBack once.
        open("lhapp://goHistoryBack")
        assertEquals(1, shadowOf(web).goBackInvocations)

        // target=MAIN loads a relative url in this web view, against the server base.
        open("lhapp://moveToBrowser?target=MAIN&url=/global/en/offers")
        assertEquals(server.url + "global/en/offers", shadowOf(web).lastLoadedUrl)
        // Without a target the link opens outside as VIEW; a relative path is still resolved
        // against the server base first.
        assertEquals(Intent.ACTION_VIEW to server.url + "global/en/faq", opened("lhapp://moveToBrowser?url=%2Fglobal%2Fen%2Ffaq"))
        assertEquals(Intent.ACTION_VIEW to "https://example.com/x", opened("lhapp://moveToBrowser?url=https%3A%2F%2Fexample.com%2Fx"))

        open("lhapp://openSetting")
        assertEquals(SettingActivity::class.java.name, nextStarted().component!!.className)
        open("lhapp://popupWebView?url=https%3A%2F%2Fexample.com%2Fevent")
        nextStarted().let {
            assertEquals(PopupWebActivity::class.java.name, it.component!!.className)
            assertEquals("https://example.com/event", it.getStringExtra("popup_url"))
        }
        // The query parameter comes decoded once: a plus sign in the page's address stays.
        open("lhapp://popupWebView?url=https%3A%2F%2Fexample.com%2Fevent%3Fq%3Da%2Bb%2520c")
        assertEquals("https://example.com/event?q=a+b%20c", nextStarted().getStringExtra("popup_url"))
        // Even with no url parameter, the popup screen opens.
        open("lhapp://popupWebView")
        assertEquals(PopupWebActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun otherAppsOpenForTheirLinks() {
        val maps = "https://maps.google.com/maps?q=hotel"
        assertEquals(Intent.ACTION_VIEW to maps, opened(maps))
        // Handing maps to another app also sends window.close() to the page.
        assertEquals("window.close();", js)
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.example.a", opened("market://details?id=com.example.a"))
        // tel: opens the dialer rather than placing a call, in a new task.
        assertTrue(open("tel:0212345678"))
        nextStarted().let {
            assertEquals(Intent.ACTION_DIAL to "tel:0212345678", it.action to it.dataString)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        val pdf = "https://example.com/terms.pdf"
        assertEquals(Intent.ACTION_VIEW to pdf, opened(pdf))
        // mailto and sms use SENDTO, while the custom and geo schemes below use VIEW.
        assertEquals(Intent.ACTION_SENDTO to "mailto:desk@example.com", opened("mailto:desk@example.com"))
        assertEquals(Intent.ACTION_SENDTO to "sms:0101234", opened("sms:0101234"))
        assertEquals(Intent.ACTION_VIEW to "weixin://dl/chat", opened("weixin://dl/chat"))
        assertEquals(Intent.ACTION_VIEW to "geo:0,0?q=hotel", opened("geo:0,0?q=hotel"))
    }

    @Test
    fun intentLinksLaunchTheAppOrItsStorePage() {
        // An intent: link naming this app's package becomes a browsable VIEW of the scheme plus
        // path, limited to that package.
        assertTrue(open("intent://auth#Intent;scheme=lhapp;package=com.ixrarix.global;end"))
        nextStarted().let {
            assertEquals("lhapp://auth" to "com.ixrarix.global", it.dataString to it.`package`)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // For a package that is not installed, the store page for that package opens instead.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.example.kcb",
            opened("intent://auth#Intent;scheme=kcb;package=com.example.kcb;end"))

    }

    @Test
    fun linksThatNoAppTakesOrThatAreMalformedLeaveTheAppRunning() {
        // checkActivities makes startActivity fail when nothing resolves, so here no app takes any
        // of these links.
        shadowOf(app).checkActivities(true)
        // The links are a missing scheme, a scheme this app does not handle, an absent app, and
        // store and map links with no handler. Each must still be claimed (true) without ending
        // the app, and nothing starts.
        listOf("intent://auth#Intent;package=com.example.kcb;x=1;end",
            "intent://auth#Intent;scheme=none;package=com.ixrarix.global;end",
            "intent://auth#Intent;scheme=kcb;package=com.example.kcb;end",
            "market://details?id=com.example.a", "geo:0,0?q=hotel").forEach { assertTrue(it, open(it)) }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun webLinksLoadHereAndImagesDownload() {
        // Web links are claimed, and the client loads them itself.
        assertTrue(open("https://example.com/rooms"))
        assertEquals("https://example.com/rooms", shadowOf(web).lastLoadedUrl)

        // An image address goes to DownloadManager instead of being loaded.
        assertTrue(open("https://example.com/map.png"))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(Uri.parse("https://example.com/map.png"), shadowOf(downloads.getRequest(0)).uri)
    }

    @Test
    fun sslErrorsProceedOnlyOnDev() {
        var answer = ""
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        // A null error is enough, because the decision here depends only on the server setting.
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, null)
        assertEquals("cancel", answer)
        // DEV in the server property makes the handler proceed. The property is cleared in finally
        // so that other tests see the default.
        System.setProperty(ServerConfig.SERVER, "DEV")
        try {
            shadowOf(web).webViewClient.onReceivedSslError(web, handler, null)
            assertEquals("proceed", answer)
        } finally {
            System.clearProperty(ServerConfig.SERVER)
        }
    }
}
