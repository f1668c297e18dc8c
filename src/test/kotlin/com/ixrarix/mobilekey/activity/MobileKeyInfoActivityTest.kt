/*
 * Tests the key details screen, reached by issuing a key on MobileKeyActivity and pressing its
 * key-info button, through the MobileKeyTest base that the share tests also extend. Before each
 * test the base clears both LEGIC sides and sets English. openDetails grants the Bluetooth
 * permissions, answers TedPermission, waits for the button's listener and returns the details
 * screen it starts. alertAfter returns the next new dialog an action shows.
 */
package com.ixrarix.mobilekey.activity

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixrarix.util.Preferences
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.standin.LegicBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import res.R
import testsupport.AppTest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The owner's room key is issued through the key screen, whose key-info button opens the details. */
abstract class MobileKeyTest : AppTest() {
    /**
     * Runs before every subclass test, so every test starts with no issued keys and with English.
     */
    @Before
    fun resetKeys() {
        LegicBackend.reset()
        LegicMobileSdkManager.resetStandIn()
        Preferences.shared.putString("language", "en")
    }

    fun openDetails(processId: String = "PROC-1001"): MobileKeyInfoActivity {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, ACCESS_FINE_LOCATION)
        val keyScreen = start(MobileKeyActivity::class.java, Intent(app, MobileKeyActivity::class.java).putExtra("MobileKeyUri", processId))
        startIntent(nextStarted()) // the permission screen, which finds them granted
        val keyInfo = keyScreen.findViewById<View>(R.id.btnMiddleCancel)
        // The listener is only set once issuing has finished, so an earlier click would do
        // nothing.
        waitUntil { shadowOf(keyInfo).onClickListener != null }
        keyInfo.performClick()
        return startIntent(nextStarted()) as MobileKeyInfoActivity
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The alert that [action] brings up. */
    fun alertAfter(action: () -> Unit): AlertDialog {
        // Compares by identity, so only a new dialog object ends the wait, even when an earlier
        // alert is still the latest.
        val before = latestDialog()
        action()
        waitUntil { latestDialog() !== before }
        return latestDialog() as AlertDialog
    }

}

@RunWith(RobolectricTestRunner::class)
class MobileKeyInfoActivityTest : MobileKeyTest() {
    /**
     * Same dates as the key screen, here with the "EE" day pattern.
     */
    private fun day(offset: Long) =
        LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("yy.MM.dd (EE)", Locale.ENGLISH))

    @Test
    fun ownerOpensDetailsOfStayAndShares() {
        val info = openDetails()
        waitUntil { info.text(R.id.textNormal).isNotEmpty() }
        // Every text in the window, top to bottom, for the first stay with two shares left.
        assertEquals(
            listOf("Back", "Key details", "Stand-in Hotel Seoul", "Room 1203", day(-1), day(2),
                "Shares left", "2", "The key has not been shared yet.", "Share"),
            texts(info.window.decorView)
        )
        info.findViewById<View>(R.id.buttonBack).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun koreanPutsRoomFirstAndNothingShareableHidesShareButton() {
        Preferences.shared.putString("language", "ko")
        val info = openDetails("PROC-1002")
        // PROC-1002 has no shares left, which hides the share button.
        waitUntil { info.text(R.id.textNormal) == "0" }
        // In Korean the room number comes first and is followed by 호.
        assertEquals("807 호", info.text(R.id.textBasic))
        assertEquals(View.GONE, info.findViewById<View>(R.id.buttonConfirm).visibility)
    }

    @Test
    fun noKeyShowsEmptyToastAndFailuresShowTheirCode() {
        // Opened with no key: a toast says there is nothing to show, and the alert carries code
        // 1001.
        val list = alertAfter { start(MobileKeyInfoActivity::class.java) }
        assertEquals("No mobile key information.", ShadowToast.getTextOfLatestToast())
        assertEquals("An error occurred. (Code 1001)", list.message())
        // stop(0) shuts the server down at once, so the next opening fails with code 1000.
        server.http.stop(0)
        assertEquals("An error occurred. (Code 1000)", alertAfter { start(MobileKeyInfoActivity::class.java) }.message())
    }
}
