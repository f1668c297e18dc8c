/*
 * Launches the app from its launcher entry, waits for the main web view's first load, and checks
 * that it loaded global/en under the server's base URL.
 */
package com.ixrarix.global

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R
import testsupport.AppTest

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @Test
    fun launcherReachesMainScreenWithHomePage() {
        val main = launchApp()
        val webView = main.findViewById<WebView>(R.id.lhMainWv)
        waitUntil { shadowOf(webView).lastLoadedUrl != null }
        assertEquals(server.url + "global/en", shadowOf(webView).lastLoadedUrl)
    }
}
