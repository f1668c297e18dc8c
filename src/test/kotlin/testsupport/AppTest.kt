package testsupport

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixrarix.global.activity.LHMainActivity
import com.ixrarix.util.Preferences
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import org.junit.After
import java.time.Duration
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * Base of the app's Robolectric tests: the stand-in servers run on this machine with ServerConfig
 * pointed at them, and Retrofit answers on the main looper as on a device.
 */
abstract class AppTest {
    lateinit var server: StandInServer
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startServer() {
        // Retrofit picks its Android platform (callbacks on the main looper) from this property.
        System.setProperty("java.vm.name", "Dalvik")
        server = StandInServer().start()
        startManifestProviders()
        // MediaDrm gives no device id under Robolectric: the app finds the id stored, as after its first read.
        Preferences.shared.putString("uuid", "device-uuid")
        ShadowAnalytics.events.clear()
        ShadowAnalytics.calls.clear()
    }

    @After
    fun stopServer() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** The manifest's content providers, which a device starts with the app and Robolectric does not. */
    @Suppress("UNCHECKED_CAST")
    private fun startManifestProviders() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /** Runs the main looper until [done] holds (network answers arrive meanwhile). */
    fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        return controller.get()
    }

    /** Starts the activity that [intent] names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun startIntent(intent: Intent): Activity =
        start(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** The activity the app starts next, once it does. */
    fun nextStarted(): Intent {
        var next: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity.also { next = it } != null }
        return next!!
    }

    /** The launcher activity from the manifest, followed until it hands over to the main screen. */
    fun launchApp(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): LHMainActivity {
        startIntent(intent)
        return startIntent(nextStarted()) as LHMainActivity
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun AlertDialog.click(which: Int = DialogInterface.BUTTON_POSITIVE) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** As if the push SDK had not started: no SDK instance and no stored push device id. */
    fun removePushSdk() {
        SFMCSdk::class.java.getDeclaredField("sdk").apply { isAccessible = true }.set(null, null)
        Preferences.shared.remove("sfmcDeviceId")
    }

    /** The texts shown on screen under [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
