/*
 * Tests MobileKeyShareActivity, opened from the details screen's share button: guest numbers are
 * sent with the chosen country's dialing code, the country picker works, bad numbers are rejected,
 * failures raise alerts, and contacts can fill the form. sharedNumbers logs in and lists the
 * device's shares, so the checks read what the server recorded rather than what the screen shows.
 * openShare waits until the screen's MobileKeyInfoViewModel reports AUTH_KEY_SUCCESS before
 * returning it.
 */
package com.ixrarix.mobilekey.activity

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.gun0912.tedpermission.TedPermissionActivity
import com.ixrarix.mobilekey.api.MobileKeyRepository
import com.ixrarix.mobilekey.component.MobileKeyInfoEvent
import com.ixrarix.mobilekey.dialog.MobileKeyTelDialog
import com.ixrarix.mobilekey.model.MobileKeyApiRequest
import com.ixrarix.mobilekey.viewmodel.MobileKeyInfoViewModel
import com.ixrarix.util.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import res.R

@RunWith(RobolectricTestRunner::class)
class MobileKeyShareActivityTest : MobileKeyTest() {

    /** The share screen, opened from the details' share button once it has its auth token. */
    private fun openShare(info: MobileKeyInfoActivity = openDetails()): MobileKeyShareActivity {
        // The button only shows once the details have loaded with shares left.
        val button = info.findViewById<View>(R.id.buttonConfirm)
        waitUntil { button.isShown }
        button.performClick()
        val share = startIntent(nextStarted()) as MobileKeyShareActivity
        // ViewModelProvider(share) returns the instance kept in the activity's ViewModelStore, so
        // this sees the screen's own state.
        val state = ViewModelProvider(share)[MobileKeyInfoViewModel::class.java].state
        waitUntil { state.value?.type == MobileKeyInfoEvent.Type.AUTH_KEY_SUCCESS }
        return share
    }

    private fun MobileKeyShareActivity.submit(name: String, number: String) {
        // The name goes into emailEdittext and the number into passwordEdittext.
        findViewById<EditText>(R.id.emailEdittext).setText(name)
        findViewById<EditText>(R.id.passwordEdittext).setText(number)
        findViewById<View>(R.id.okButton).performClick()
    }

    /**
     * This label shows the chosen country and its dialing code.
     */
    private fun label(share: MobileKeyShareActivity) = share.text(R.id.webViewMassage)

    /** The numbers the mobile-key server recorded for the device's shares. */
    private fun sharedNumbers(): List<String?> {
        val api = MobileKeyRepository()
        // The Authorization header of the login reply authorizes the share listing.
        val auth = api.requestLogin(MobileKeyApiRequest(app)).execute().headers()["Authorization"]!!
        val device = MobileKeyApiRequest(null, Preferences.shared.getString("mobileKeyDeviceId"), null)
        return api.requestShareKeys(auth, device).execute().body()!!.sharedKeys!!.map { it.phoneNumber }
    }

    @Test
    fun ownerSharesKeyTwiceAndDetailsListTheGuests() {
        Preferences.shared.putString("language", "ko")
        val info = openDetails()
        // left is 0 for Kim and 1 for Lee; shares left go from 2 to 1 - left, so "1" after Kim and
        // "0" after Lee.
        for ((left, guest) in listOf("Kim", "Lee").withIndex()) {
            val share = openShare(info)
            waitUntil { label(share) == "대한민국 (+82)" }
            alertAfter { share.submit(guest, "010-1234-567$left") }.click()
            assertTrue(share.isFinishing)
            // RESULT_OK from the share screen makes the details reload.
            shadowOf(info).receiveResult(shadowOf(info).nextStartedActivityForResult.intent, RESULT_OK, null)
            waitUntil { info.text(R.id.textNormal) == "${1 - left}" }
        }
        // "010-1234-5670" under +82 is stored as "+821012345670": dashes removed and the leading 0
        // dropped.
        assertEquals(listOf("+821012345670", "+821012345671"), sharedNumbers())
        // Each listed guest name ends in a space.
        assertEquals(listOf("Kim ", "Lee "), texts(info.findViewById(R.id.rightLayout)))
        assertFalse(info.findViewById<View>(R.id.leftLayout).isShown)
    }

    @Test
    fun pickerShowsHtmlNamesAndChosenCountryFormatsNumber() {
        Preferences.shared.putString("language", "vi")
        val share = openShare()
        waitUntil { label(share) == "Việt Nam (+84)" }
        share.findViewById<View>(R.id.buttonBack).performClick()
        // The button next to the label opens the country sheet.
        val sheet = latestDialog() as MobileKeyTelDialog
        val rows = sheet.findViewById<RecyclerView>(R.id.rvTel)!!
        waitUntil { rows.childCount == 8 }
        // Names from HTML are shown as plain text, such as Côte d'Ivoire.
        assertTrue("Côte d'Ivoire (+225)" in texts(rows))
        (0 until 8).map { rows.getChildAt(it) }.first { texts(it) == listOf("China (+86)") }.performClick()
        assertFalse(sheet.isShowing)
        assertEquals("China (+86)", label(share))
        alertAfter { share.submit("Sato", "010-1234-5678") }
        // Under +86 the same rule gives "+861012345678".
        assertEquals(listOf("+861012345678"), sharedNumbers())
    }

    @Test
    fun withoutCountryListDefaultIsUsedAndBadNumberRejected() {
        // With no country list served, the screen falls back to Korea (+82).
        server.appApi.available = false
        val share = openShare()
        assertEquals("Korea (+82)", label(share))
        // "02-123-4567" is rejected with a toast and nothing is recorded; "01098765432" is
        // accepted and stored as "+821098765432".
        share.submit("Kim", "02-123-4567")
        assertEquals("Please check the phone number.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), sharedNumbers())
        alertAfter { share.submit("Kim", "01098765432") }
        assertEquals(listOf("+821098765432"), sharedNumbers())
    }

    @Test
    fun countryListWithoutTheLanguagesCountryKeepsDefault() {
        // A list with only Japan lacks the country for English, so the label keeps its default.
        server.http.removeContext("/api/country-codes")
        server.http.createContext("/api/country-codes") {
            val body = """{"code":"0000","message":"","timestamp":"","data":[{"intrTelNtnNo":"81","owsNtcd":"JP","ntnNm":"Japan"}]}""".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        val share = openShare()
        val picker = share.findViewById<View>(R.id.buttonBack)
        // Clicking until the sheet appears shows the list has loaded before the label is checked.
        waitUntil { picker.performClick(); latestDialog() is MobileKeyTelDialog }
        assertEquals("Korea (+82)", label(share))
    }

    @Test
    fun shareFailureShowsErrorAndAuthFailureClosesScreen() {
        val share = openShare()
        // After check-out the share request fails with 1001, but confirming leaves the screen
        // open.
        server.mobileKey.checkOut("RSV-1001")
        val error = alertAfter { share.submit("Kim", "010-1234-5678") }
        assertEquals("An error occurred. (Code 1001)", error.message())
        error.click()
        assertFalse(share.isFinishing)

        server.http.stop(0)
        // Assigned inside the action so the new screen can be checked after the alert.
        lateinit var again: MobileKeyShareActivity
        // With the server stopped the auth request fails with 1000, and confirming closes the
        // screen.
        val auth = alertAfter { again = start(MobileKeyShareActivity::class.java) }
        assertEquals("An error occurred. (Code 1000)", auth.message())
        auth.click()
        assertTrue(again.isFinishing)
    }

    @Test
    fun contactsFillNameAndNumberAndRefusalOffersSettings() {
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val share = start(MobileKeyShareActivity::class.java)
        val picked = Uri.withAppendedPath(Phone.CONTENT_URI, "7")
        // Records the requested projection so getString can answer by column name whatever the
        // column order.
        shadowOf(share.contentResolver).setCursor(picked, object : BaseCursor() {
            var columns = emptyList<String>()
            override fun setQuery(uri: Uri?, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) {
                columns = projection!!.toList()
            }
            override fun moveToFirst() = true
            override fun getString(i: Int) = mapOf(Phone.DISPLAY_NAME to "Lee", Phone.NUMBER to "010-5555-1234")[columns[i]]
            override fun close() {}
        })
        // The button starts a contact chooser once READ_CONTACTS is allowed.
        share.findViewById<View>(R.id.xButton).performClick()
        startIntent(nextStarted()) // the permission screen, which finds it granted
        val chooser = shadowOf(share).nextStartedActivityForResult.intent
        // The chooser wraps a pick intent on Phone.CONTENT_URI.
        assertEquals(Phone.CONTENT_URI, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data)
        // Returning the picked contact's URI fills the name and number from the cursor.
        shadowOf(share).receiveResult(chooser, RESULT_OK, Intent().setData(picked))
        assertEquals(listOf("Lee", "010-5555-1234"), listOf(share.text(R.id.emailEdittext), share.text(R.id.passwordEdittext)))

        shadowOf(app).denyPermissions(READ_CONTACTS)
        share.findViewById<View>(R.id.xButton).performClick()
        val ask = startIntent(nextStarted()) as TedPermissionActivity
        // Refusing the permission in TedPermission brings up the settings dialog; confirming opens
        // the app's settings and closes the share screen.
        val settings = alertAfter { ask.onRequestPermissionsResult(10, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_DENIED)) }
        assertEquals("Permission is needed. Allow it in the app's settings?", settings.message())
        settings.click()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        assertTrue(share.isFinishing)
    }
}
