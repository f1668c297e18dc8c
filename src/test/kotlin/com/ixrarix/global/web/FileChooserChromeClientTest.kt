/*
 * Tests the WebChromeClient set on the web view. It covers JS alert and confirm dialogs that
 * answer the page's JsResult, and window.open creating a popup dialog with its own WebView and
 * bridge. It also covers the file chooser, which offers a gallery pick beside a camera capture and
 * hands the page the chosen URI. chrome is read from the web view's shadow on each use. chosen
 * records what the page's ValueCallback receives; its empty-list start value separates a callback
 * with null from no callback at all.
 */
package com.ixrarix.global.web

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJsResult
import res.R

@RunWith(RobolectricTestRunner::class)
class FileChooserChromeClientTest : WebScreenTest() {
    private val chrome get() = shadowOf(web).webChromeClient

    @Test
    fun alertAndConfirmAnswerThePage() {
        val confirmed = mutableListOf<Boolean>()
        // Makes a fresh JsResult per dialog. Its receiver appends the result each time a dialog
        // confirms it.
        val result = { JsResult { confirmed += it.result } }
        chrome.onJsAlert(web, null, "Booked", result())
        assertEquals("Booked", message())
        // The alert's button confirms, which is recorded as true.
        click()
        chrome.onJsConfirm(web, null, "Cancel booking?", result())
        click()
        val refused = result()
        chrome.onJsConfirm(web, null, "Cancel booking?", refused)
        // The negative button cancels: nothing is added to confirmed, and the shadow records the
        // cancel.
        click(BUTTON_NEGATIVE)
        assertEquals(listOf(true, true), confirmed)
        assertTrue(Shadow.extract<ShadowJsResult>(refused).wasCancelled())
    }

    @Test
    fun windowOpenShowsAPopupWithItsOwnBridge() {
        // onCreateWindow hands the new WebView back through the transport carried in the message,
        // as WebView expects for window.open.
        val transport = web.WebViewTransport()
        chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport })
        // Lets queued main-looper work run before the popup is read.
        idle()
        val popup = transport.webView
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        // The popup gets its own lhInterface bridge and the mixed-content compatibility mode.
        assertNotNull(shadowOf(popup).getJavascriptInterface("lhInterface"))
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, popup.settings.mixedContentMode)
        shadowOf(popup).setCanGoBack(true)
        // The popup's back button goes back in the popup's own history.
        dialog.findViewById<android.view.View>(R.id.popupBackButton).performClick()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        // The close button dismisses the dialog and destroys the popup WebView.
        dialog.findViewById<android.view.View>(R.id.popupCloseButton).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    /**
     * Starts as an empty list, so a later null can only come from the callback.
     */
    private var chosen: List<Uri?>? = listOf()

    /**
     * The params accept images in open mode and return the given intent from createIntent.
     */
    private fun showChooser(intent: Intent?) = chrome.onShowFileChooser(web, ValueCallback { chosen = it?.toList() },
        object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = intent
        })

    @Test
    fun fileChooserDeliversThePickedOrCapturedImage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val picked = Uri.parse("content://media/external/images/media/7")
        showChooser(Intent(Intent.ACTION_GET_CONTENT))
        allowPermission()
        // The chooser's main intent is ACTION_PICK, and its single initial intent is a camera
        // capture that writes to a URI from this app's file provider.
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.ixrarix.global.fileprovider", photo.authority)
        // A result with data means a picked file, so the page gets that URI.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked)); idle()
        assertEquals(listOf(picked), chosen)

        showChooser(Intent(Intent.ACTION_GET_CONTENT))
        allowPermission()
        val again = nextStarted()
        val photo2 = again.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        // RESULT_OK without data means the camera was used. The page gets the output URI of this
        // second chooser's own capture, not the first one's.
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, null); idle()
        assertEquals(listOf(photo2), chosen)

        showChooser(Intent(Intent.ACTION_GET_CONTENT))
        allowPermission()
        // On cancel the callback is still called, with null.
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null); idle()
        assertNull(chosen)
    }

    @Test
    fun refusedCameraDeliversNothingAndLeadsToSettings() {
        // Camera not granted and the prompt refused: the page's callback gets null at once, and a
        // message then leads to app settings.
        showChooser(Intent(Intent.ACTION_GET_CONTENT))
        refusePermission()
        assertNull(chosen)
        assertEquals(main.getString(R.string.permissionDeniedMessage), message())
        click()
        nextStarted().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.ixrarix.global", it.action to it.dataString) }
    }
}
