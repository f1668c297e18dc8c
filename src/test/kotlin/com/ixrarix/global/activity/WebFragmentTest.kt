/*
 * Checks the web view that LHMainActivity hosts. It covers which url the view loads from the
 * launch intent and from later onNewIntent calls. It also covers how back is split between the
 * page's handler, the web history and finishing, and that popping a fragment that replaced the
 * view brings it back. Loads are awaited with waitUntil rather than asserted at once.
 */
package com.ixrarix.global.activity

import android.content.Intent
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R

@RunWith(RobolectricTestRunner::class)
class WebFragmentTest : ScreenTest() {
    @Test
    fun mainScreenLoadsHandedInUrlThenLaterUrlsInSameWebView() {
        onboarded()
        val main = main(Intent(app, LHMainActivity::class.java).putExtra("url", server.url + "offers"))
        val web = shadowOf(webView(main.get()))
        waitUntil { web.lastLoadedUrl == server.url + "offers" }
        // A relative url on a new intent resolves against the server base and loads in the same
        // WebView, whose shadow was taken before.
        main.newIntent(Intent().putExtra("url", "/global/en/rooms"))
        waitUntil { web.lastLoadedUrl == server.url + "global/en/rooms" }
    }

    @Test
    fun backCallsPageHandlerOnHomeAndGoesBackElsewhere() {
        onboarded()
        val main = main()
        val web = shadowOf(webView(main.get()))
        // Without a url extra, the start page is global/en on the server.
        waitUntil { web.lastLoadedUrl == server.url + "global/en" }
        // History exists, yet on the home page back must call the page's handleAppGoBack and not
        // goBack.
        web.setCanGoBack(true)
        main.get().onBackPressedDispatcher.onBackPressed()
        assertEquals("window.handleAppGoBack()", web.lastEvaluatedJavascript)
        assertEquals(0, web.goBackInvocations)
        main.newIntent(Intent().putExtra("url", server.url + "event/summer"))
        waitUntil { web.lastLoadedUrl == server.url + "event/summer" }
        // Away from home and with history, back calls goBack once; with no history left, back
        // finishes the activity.
        main.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        main.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun backWhileTheWebViewIsReplacedReturnsToIt() {
        onboarded()
        val activity = main().get()
        // Covers the web view with another fragment on the back stack. Back must pop it, after
        // which the web view can be found again.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentView, Fragment()).addToBackStack(null).commit()
        activity.supportFragmentManager.executePendingTransactions()
        activity.onBackPressedDispatcher.onBackPressed()
        assertNotNull(webView(activity))
    }
}
