/*
 * Launches the app through AppTest.launchApp and runs the main looper until the main screen's
 * WebView has been given a URL. It then prints the visible texts of the window and of the latest
 * dialog, and renders both into one bitmap. The dialog has its own window, so it is drawn on top
 * of the screen's picture.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import res.R
import testsupport.AppTest
import java.io.File

/**
 * Starts the app as a device would (the manifest's Application and launcher activity) against the
 * stand-in servers, prints the screen it reaches and saves it as target/start-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val main = launchApp()
        val webView = main.findViewById<WebView>(R.id.lhMainWv)
        // The web view's first load runs later on the main looper, so reading the URL straight
        // after launchApp could still give null.
        waitUntil { shadowOf(webView).lastLoadedUrl != null }
        val screen = main.window.decorView
        // This is null when no dialog was shown, and then the dialog is neither printed nor drawn.
        val dialog = latestDialog()?.window?.decorView
        println("== Reached ${main.javaClass.simpleName}, web view loading ${shadowOf(webView).lastLoadedUrl}")
        println("== Screen shows: ${texts(screen)}")
        dialog?.let { println("== Dialog shows: ${texts(it)}") }

        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialog?.let { drawCentered(canvas, it, screen) }
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Saved ${file.absolutePath}")
    }

    private fun drawCentered(canvas: Canvas, view: View, screen: View) {
        canvas.save()
        // For a 1080x1920 screen and a 900x600 dialog, the canvas shifts by (90, 660). The restore
        // below takes the shift off again.
        canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
        view.draw(canvas)
        canvas.restore()
    }
}
