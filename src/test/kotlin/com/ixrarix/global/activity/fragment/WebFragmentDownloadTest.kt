/*
 * Exercises the web view's download listener. With permission given, a url becomes a
 * DownloadManager request saved under Downloads/TravelApp, named and typed from the address or
 * from the server. A refused permission shows a message that leads to app settings. An address
 * DownloadManager rejects shows a failure message. allowPermission and refusePermission answer the
 * prompt the listener raises, and downloads reads queued requests from the shadow DownloadManager.
 */
package com.ixrarix.global.activity.fragment

import android.Manifest
import android.app.DownloadManager
import android.os.Environment
import android.provider.Settings
import com.ixrarix.global.web.WebScreenTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebFragmentDownloadTest : WebScreenTest() {
    /**
     * Calls the listener directly as WebView would. An empty mimeType means the server sent none,
     * so the type has to come from the file extension.
     */
    private fun download(url: String, mimeType: String = "") = shadowOf(web).downloadListener.onDownloadStart(url, "UA", "attachment", mimeType, 10)
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Test
    fun allowedDownloadGoesToDownloads() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        download("https://example.com/files/invoice.pdf")
        allowPermission()
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://example.com/files/invoice.pdf", request.uri.toString())
        assertEquals("invoice.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The request is saved in a TravelApp subfolder of the public Downloads directory, under
        // the file's own name.
        assertEquals(File(folder, "TravelApp/invoice.pdf").path, request.destination.path)
        // Without an extension in the address, the server's type is taken and the query left out.
        download("https://example.com/files/get?id=7", "application/pdf")
        allowPermission()
        // The title is the last path segment without the query, and the server's type is kept.
        shadowOf(downloads.getRequest(1)).let { assertEquals("get" to "application/pdf", it.title to it.mimeType) }
    }

    @Test
    fun refusedPermissionLeadsToSettings() {
        download("https://example.com/files/invoice.pdf")
        refusePermission()
        // Refusing queues nothing.
        assertEquals(0, downloads.requestCount)
        assertEquals(main.getString(R.string.permissionMessage), message())
        click()
        // The dialog's button opens this app's details page in system settings.
        nextStarted().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.ixrarix.global", it.action to it.dataString) }
    }

    @Test
    fun failedDownloadIsReported() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // DownloadManager takes only http(s) addresses: a blob: link from the page fails.
        download("blob:https://example.com/4f1c")
        allowPermission()
        // Nothing is queued, and the failure shows as a message instead.
        assertEquals(0, downloads.requestCount)
        assertEquals(main.getString(R.string.downloadFailedMessage), message())
    }
}
