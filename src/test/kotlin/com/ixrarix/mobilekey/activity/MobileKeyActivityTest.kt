/*
 * Drives MobileKeyActivity under Robolectric against the app's local HTTP server and the LEGIC SDK
 * and backend test hooks, covering issuing, storing, activating, refreshing and dropping a room
 * key, and the alert each failed step raises. Before each test the LEGIC state is cleared,
 * Bluetooth permissions are granted and the adapter is turned on. Most tests first call issueKey
 * to leave a key from an earlier visit and then open the screen again. Every start of the screen
 * is followed by startIntent(nextStarted()), because the screen first launches TedPermission's
 * activity and nothing proceeds until that answers. serve swaps the handler for one server path,
 * and waitUntil polls for the results of background work.
 */
package com.ixrarix.mobilekey.activity

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity.RESULT_OK
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import com.gun0912.tedpermission.TedPermissionActivity
import com.ixrarix.global.activity.SplashActivity
import com.ixrarix.mobilekey.model.MobileKeyApiRequest
import com.ixrarix.mobilekey.viewmodel.MobileKeyViewModel
import com.ixrarix.util.MobileKeyUtil
import com.ixrarix.util.Preferences
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.types.RfInterface.BLE_PERIPHERAL
import com.legic.mobile.sdk.standin.DoorReader
import com.legic.mobile.sdk.standin.LegicBackend
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.R
import standin.StandInServer
import testsupport.AppTest
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class MobileKeyActivityTest : AppTest() {
    /**
     * The four permissions the key screen requests through TedPermission; granting them up front
     * lets the request pass, and denying them drives the refusal test.
     */
    private val perms = arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, ACCESS_FINE_LOCATION)
    /**
     * A getter, so each access asks MobileKeyUtil.getInstance(app) again instead of keeping a
     * manager from before a reset.
     */
    private val legic get() = MobileKeyUtil.getInstance(app).legicManager
    private val prefs get() = Preferences.shared
    /**
     * Preference keys of the stored device, process and reservation ids, in that order;
     * ids.drop(1) leaves only the process and reservation ids.
     */
    private val ids = listOf("mobileKeyDeviceId", "mobileKeyProcessId", "mobileKeyReservationId")

    /**
     * Clearing both LEGIC sides keeps keys and files registered by one test from reaching the
     * next; the enabled adapter and granted permissions keep activation from being blocked unless
     * a test undoes them.
     */
    @Before
    fun resetKeysAndAllowBluetooth() {
        LegicBackend.reset()
        LegicMobileSdkManager.resetStandIn()
        shadowOf(app).grantPermissions(*perms)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    /**
     * With no procId the MobileKeyUri extra is put as null, which is how the tests open the screen
     * on the stored key instead of issuing one.
     */
    private fun keyIntent(procId: String? = null) = Intent(app, MobileKeyActivity::class.java).putExtra("MobileKeyUri", procId)

    /** Starts the screen; TedPermission's own screen then answers its permission request. */
    private fun open(intent: Intent = keyIntent()) = start(MobileKeyActivity::class.java, intent).also { startIntent(nextStarted()) }

    /** Issues [procId]'s key on a screen that is then left, as on an earlier visit. */
    private fun issueKey(procId: String = "PROC-1001") {
        // setup() runs create, start and resume; the controller is kept so the screen can be torn
        // down below.
        val screen = Robolectric.buildActivity(MobileKeyActivity::class.java, keyIntent(procId)).setup()
        // TedPermission's screen finds the permissions already granted and lets the key screen
        // continue.
        startIntent(nextStarted())
        // Issuing runs in the background; the stored process id turning into procId is the sign
        // that the key has been saved.
        waitUntil { prefs.getString("mobileKeyProcessId") == procId }
        // Only the stored ids and the LEGIC key remain after this, which is the state a later
        // visit starts from.
        screen.pause().stop().destroy()
    }

    private fun MobileKeyActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Builds the date the screen is expected to show, offset days from today, in English "yy.MM.dd
     * (E)" form; the tests expect check-in at day(-1) and check-out at day(2).
     */
    private fun day(offset: Long) = SimpleDateFormat("yy.MM.dd (E)", Locale.ENGLISH)
        .format(Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant()))

    /**
     * Moves the main looper's clock ahead, running delayed tasks such as the one-minute activation
     * countdown.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Alerts come after network replies, so this waits for a showing AlertDialog before returning
     * it.
     */
    private fun alert(): AlertDialog {
        waitUntil { (latestDialog() as? AlertDialog)?.isShowing == true }
        return latestDialog() as AlertDialog
    }

    /** The failed step's code is shown, stored on confirming, and the screen closes. */
    private fun assertErrorCloses(screen: MobileKeyActivity, code: Int) {
        // The message is errorCodeFormat filled with the code, the positive click stores the code
        // as a string under mobileKeyError, and the screen is then finishing.
        val alert = alert()
        assertEquals(app.getString(R.string.errorCodeFormat, code), alert.message())
        alert.click()
        assertEquals("$code", prefs.getString("mobileKeyError"))
        assertTrue(screen.isFinishing)
    }

    /**
     * HttpServer refuses a second context for a path, so the existing handler is removed before
     * the replacement is registered.
     */
    private fun serve(path: String, handler: HttpHandler) {
        server.http.removeContext(path)
        server.http.createContext(path, handler)
    }

    /**
     * The length header uses the string's char count, which equals the byte count for the ASCII
     * bodies sent here.
     */
    private fun HttpExchange.reply(status: Int, body: String) {
        sendResponseHeaders(status, body.length.toLong())
        responseBody.use { it.write(body.toByteArray()) }
    }

    /**
     * A 503 with an empty JSON object, used to make a single step of a flow fail.
     */
    private val unavailable = HttpHandler { it.reply(503, "{}") }

    /**
     * First visit through a deep link: the key is issued, the guide is shown once, and each
     * activation lasts one minute with a limited number of refreshes.
     */
    @Test
    fun deepLinkIssuesKeyShowsGuideOnceAndActivatesItAMinuteAtATime() {
        // The splash screen reads the process id from the link's campaign parameter and starts the
        // key screen.
        launchApp(Intent(Intent.ACTION_VIEW, Uri.parse("lhapp://mobilekey?campaign=PROC-1001")).setClass(app, SplashActivity::class.java))
        prefs.putString("language", "vi")
        // The first started intent is the key screen, the second TedPermission's screen.
        val screen = startIntent(nextStarted()) as MobileKeyActivity
        startIntent(nextStarted())
        // The guide dialog counts as shown once its close button can be found.
        waitUntil { latestDialog()?.findViewById<View>(R.id.btnClose) != null }

        val device = prefs.getString("mobileKeyDeviceId")
        assertEquals("issued", server.mobileKey.deviceState(device))
        assertTrue(LegicBackend.isRegistered(MobileKeyUtil.getLegicDeviceId(device)!!))
        assertEquals(listOf("PROC-1001", "RSV-1001"), ids.drop(1).map { prefs.getString(it) })
        assertEquals("Stand-in Hotel Seoul", screen.text(R.id.floatingLegendText))
        assertEquals("1203", screen.text(R.id.ibroomLegendText))
        // endDateIndication holds the check-in day (yesterday) and endDateValue the check-out day
        // (two days ahead).
        assertEquals(day(-1), screen.text(R.id.endDateIndication))
        assertEquals(day(2), screen.text(R.id.endDateValue))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.doorTitle).visibility)
        // The key stays inactive while the guide is open.
        assertFalse(legic.isRfInterfaceActive(BLE_PERIPHERAL))

        // Closing the guide turns on the BLE peripheral interface and the key's neon file.
        latestDialog()!!.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(legic.isRfInterfaceActive(BLE_PERIPHERAL))
        assertTrue(legic.isNeonFileActive(MobileKeyUtil.getInstance(app).key!!.keyFile))
        // One second in, the countdown reads 59 s; 60 seconds later the minute is over and the
        // interface is off again.
        idle(1)
        assertEquals("59 s", screen.text(R.id.expiryTime))
        idle(60)
        assertFalse(legic.isRfInterfaceActive(BLE_PERIPHERAL))
        assertTrue(screen.text(R.id.instructionTextView).startsWith(app.getString(R.string.keyInactiveMessage)))

        // Each refresh reactivates the key for a minute; after two of them the screen shows the
        // refresh limit message instead of another countdown.
        repeat(2) {
            screen.findViewById<View>(R.id.btnBottomCancel).performClick()
            assertTrue(legic.isRfInterfaceActive(BLE_PERIPHERAL))
            idle(61)
        }
        assertEquals(app.getString(R.string.refreshLimitMessage), screen.text(R.id.instructionTextView))
    }

    /**
     * A second visit with a stored key activates it at once, with no guide and no process id
     * passed in.
     */
    @Test
    fun storedKeyIsCheckedShownAndActivatedWithoutGuideOrQr() {
        issueKey()
        prefs.putString("language", "my")
        val screen = open()
        waitUntil { legic.isRfInterfaceActive(BLE_PERIPHERAL) }
        assertEquals("1203", screen.text(R.id.ibroomLegendText))
        assertEquals(day(2), screen.text(R.id.endDateValue))
        assertEquals(app.getString(R.string.activeGuideMessage), screen.text(R.id.instructionTextView))
        assertTrue(MobileKeyUtil.getInstance(app).isAvailable)
    }

    /**
     * Reactivating from the key details restarts the minute, and leaving the screen switches the
     * key off until refresh is pressed.
     */
    @Test
    fun reactivationRestartsTheMinuteAndReturningToTheScreenOffersRefresh() {
        issueKey()
        val controller = Robolectric.buildActivity(MobileKeyActivity::class.java, keyIntent()).setup()
        startIntent(nextStarted())
        val screen = controller.get()
        waitUntil { legic.isRfInterfaceActive(BLE_PERIPHERAL) }
        idle(30)
        // Back from the key details half-way through the minute: a full new minute starts.
        screen.findViewById<View>(R.id.btnMiddleCancel).performClick()
        // Hands RESULT_OK back for the details screen the button opened, as when returning from
        // it.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, RESULT_OK, null)
        // 30 + 31 = 61 seconds after the first activation, past the original minute but inside the
        // restarted one, so an active key shows that the minute started again.
        idle(31)
        assertTrue(legic.isRfInterfaceActive(BLE_PERIPHERAL))

        // Sent to the background and back: the key is off, refresh is offered and opens the door.
        controller.pause().stop()
        // Stopping the screen turns the interface off.
        assertFalse(legic.isRfInterfaceActive(BLE_PERIPHERAL))
        controller.restart().resume()
        val refresh = screen.findViewById<View>(R.id.btnBottomCancel)
        assertEquals(View.VISIBLE, refresh.visibility)
        refresh.performClick()
        // A reader named for room 1203 matches the key's room, so the door opens.
        assertTrue(DoorReader(legic, "1203").present())
        waitUntil { screen.text(R.id.instructionTextView) == app.getString(R.string.doorOpenedMessage) }
        controller.pause().stop().destroy()
    }

    /**
     * A second login for an already completed process sends the stored reservation id when it
     * checks the key status.
     */
    @Test
    fun rescannedCompletedProcessChecksStatusWithStoredReservation() {
        issueKey()
        val sent = ConcurrentLinkedQueue<String>()
        // Records the confirmationId of each request, or "none" if it is absent, then fails with
        // 503 so the flow stops here.
        serve("/dorma/checkKeyStatus/request", HttpHandler {
            sent.add(JsonParser.parseString(it.requestBody.reader().readText()).asJsonObject["confirmationId"]?.asString ?: "none")
            it.reply(503, "{}")
        })
        // Same process id with a fresh device id, sent straight through the view model as a second
        // scan of the same process would send it.
        MobileKeyViewModel(app).requestLogin(MobileKeyApiRequest("PROC-1001", UUID.randomUUID().toString(), null))
        waitUntil { sent.isNotEmpty() }
        assertEquals("RSV-1001", sent.peek())
    }

    /**
     * With Bluetooth off, exactly one alert is shown and the key is not activated.
     */
    @Test
    fun bluetoothOffShowsOneAlertAndLeavesKeyInactive() {
        issueKey()
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        open()
        val text = alert().message()
        assertEquals(app.getString(R.string.bluetoothDisabledMessage), text)
        // Counting showing alerts with the same text proves the alert was raised only once.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing && (it as? AlertDialog)?.message() == text })
        assertFalse(legic.isRfInterfaceActive(BLE_PERIPHERAL))
    }

    /**
     * The MobileKey_Offline extra shows the stored key without logging in.
     */
    @Test
    fun offlineExtraShowsStoredKeyWithoutLoggingIn() {
        // PROC-1003's stay has room 502 and ended yesterday.
        issueKey("PROC-1003")
        // Any login attempt would fail, so the lack of an alert below shows that none was made.
        serve("/login", unavailable)
        val screen = open(keyIntent().putExtra("MobileKey_Offline", true))
        // There is no result to wait for here, so thirty rounds of idling plus 10 ms sleeps give
        // background work about 300 ms to finish first.
        repeat(30) { idle(0); Thread.sleep(10) }
        assertEquals("502", screen.text(R.id.ibroomLegendText))
        assertFalse((latestDialog() as? AlertDialog)?.isShowing == true)
        assertFalse(legic.isRfInterfaceActive(BLE_PERIPHERAL))
        // The stay ended yesterday: the bridge's hasMobileKey reports no usable key.
        assertFalse(MobileKeyUtil.getInstance(app).isAvailable)
    }

    /**
     * A key the server has reissued is picked up on the next visit and registered under a new
     * device id.
     */
    @Test
    fun reissuedKeyIsRegisteredAgainUnderNewDeviceId() {
        issueKey()
        val oldDevice = prefs.getString("mobileKeyDeviceId")
        // reissue returns the new process id, which the screen finds without being given it.
        val procId = server.mobileKey.reissue("RSV-1001")
        val screen = open()
        waitUntil { prefs.getString("mobileKeyProcessId") == procId }
        val device = prefs.getString("mobileKeyDeviceId")
        assertNotEquals(oldDevice, device)
        assertEquals("issued", server.mobileKey.deviceState(device))
        waitUntil { legic.isRfInterfaceActive(BLE_PERIPHERAL) }
        assertEquals("1203", screen.text(R.id.ibroomLegendText))
    }

    /**
     * Ids left from an earlier key, with no LEGIC key behind them, are cleared and the screen
     * closes.
     */
    @Test
    fun storedIdsWithoutLocalKeyAreReset() {
        // Sets all three ids to a value with no key issued behind it.
        ids.forEach { prefs.putString(it, "OLD") }
        val screen = open()
        val alert = alert()
        assertEquals(app.getString(R.string.noKeyMessage), alert.message())
        assertEquals(listOf("", "", ""), ids.map { prefs.getString(it) })
        alert.click()
        assertTrue(screen.isFinishing)
    }

    /**
     * A reader that grants access opens the door, and a reader for another room deactivates the
     * key.
     */
    @Test
    fun grantedReaderReplyOpensDoorAndOtherRepliesDeactivate() {
        issueKey()
        val screen = open()
        waitUntil { legic.isRfInterfaceActive(BLE_PERIPHERAL) }
        assertTrue(DoorReader(legic, "1203").present())
        waitUntil { screen.text(R.id.instructionTextView) == app.getString(R.string.doorOpenedMessage) }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.secondaryAnimation).visibility)
        // Opening the door vibrates for 100 ms.
        assertEquals(100L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertFalse(legic.isRfInterfaceActive(BLE_PERIPHERAL))
        // Past the minute, the opened message stays and is not replaced by the inactive one.
        idle(61)
        assertEquals(app.getString(R.string.doorOpenedMessage), screen.text(R.id.instructionTextView))

        screen.findViewById<View>(R.id.btnBottomCancel).performClick()
        // Reader 999 does not match room 1203, so the reply is not a grant and the key is switched
        // off.
        assertTrue(DoorReader(legic, "999").present())
        waitUntil { screen.text(R.id.instructionTextView).startsWith(app.getString(R.string.keyInactiveMessage)) }
        assertFalse(legic.isRfInterfaceActive(BLE_PERIPHERAL))
    }

    /**
     * A stay the server reports as checked out loses its stored ids, its local neon files and its
     * files on the LEGIC backend.
     */
    @Test
    fun checkedOutStayDropsStoredIdsAndKeys() {
        issueKey()
        // Captured before opening because the stored device id is cleared during the visit.
        val legicDevice = MobileKeyUtil.getLegicDeviceId(prefs.getString("mobileKeyDeviceId"))!!
        server.mobileKey.checkOut("RSV-1001")
        open()
        assertEquals(app.getString(R.string.noKeyMessage), alert().message())
        assertEquals(listOf("", "", ""), ids.map { prefs.getString(it) })
        assertTrue(legic.getAllNeonFiles().isEmpty())
        assertTrue(LegicBackend.deployedNeonFiles(legicDevice).isEmpty())
    }

    /**
     * Each issuing step, when failed, shows its own error code.
     */
    @Test
    fun failedIssueStepShowsItsCodeStoresItAndCloses() {
        // A 200 reply that carries the token "forged".
        val forgedToken = HttpHandler { it.reply(200, """{"Result":{"token":"forged"}}""") }
        // Clears the LEGIC backend and then reports success, so the step that follows no longer
        // finds the registration.
        val legicForgets = HttpHandler { LegicBackend.reset(); it.reply(200, "{}") }
        // Broken from the last step back, so each run fails at the step just broken.
        listOf(
            Triple("/dorma/mobileKeyDownload/result", unavailable, 1004),
            Triple("/dorma/mobileKeyDownload/request", legicForgets, 2003),
            Triple("/dorma/mobileKeyDownload/request", unavailable, 1002),
            Triple("/v1/key/legic/registResult", unavailable, 1002),
            Triple("/v1/key/legic/registDevice", forgedToken, 2002),
            Triple("/v1/key/legic/registDevice", unavailable, 1001),
            Triple("/login", unavailable, 1000),
        ).forEach { (path, handler, code) ->
            LegicMobileSdkManager.resetStandIn()
            // Handlers from earlier rounds stay in place, which does not matter because each new
            // break stops the flow before those later steps; two rounds on the same path replace
            // each other.
            serve(path, handler)
            // The explicit process id makes every round issue a new key.
            assertErrorCloses(open(keyIntent("PROC-1001")), code)
        }
    }

    /**
     * Failures in the stored-key flow show 1005 for the status check and 1011 for the check-out
     * result.
     */
    @Test
    fun failedStoredKeyStepShowsItsCode() {
        issueKey("PROC-1001")
        serve("/dorma/checkKeyStatus/request", unavailable)
        assertErrorCloses(open(), 1005)

        // A new server brings back the default status handler that serve removed; the new one
        // replaces the shared server field.
        server.stop()
        server = StandInServer().start()
        LegicMobileSdkManager.resetStandIn()
        issueKey("PROC-1002")
        // After check-out the screen goes on to the check-out result step, which fails here.
        server.mobileKey.checkOut("RSV-1002")
        serve("/dorma/checkOutGuest/result", unavailable)
        assertErrorCloses(open(), 1011)
    }

    /**
     * Refusing the Bluetooth permissions leads to a dialog that opens the app's settings and
     * closes the screen.
     */
    @Test
    fun refusedPermissionsShowSettingsDialogAndClose() {
        shadowOf(app).denyPermissions(*perms)
        val screen = start(MobileKeyActivity::class.java, keyIntent("PROC-1001"))
        val ted = startIntent(nextStarted()) as TedPermissionActivity
        // Every permission is answered with -1, PackageManager.PERMISSION_DENIED.
        ted.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST, perms, IntArray(perms.size) { -1 })
        val alert = alert()
        assertEquals(app.getString(R.string.permissionDeniedMessage), alert.message())
        alert.click()
        // Confirming opens the app details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        assertTrue(screen.isFinishing)
    }
}
