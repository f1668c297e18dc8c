/*
 * Lets the user share a mobile key with a contact, chosen from the phone's contacts or typed in,
 * with a country code taken from a server list. Setup in onCreate requests an auth key through the
 * view model, fetches the country list and binds the buttons. The contact button runs a
 * READ_CONTACTS permission check, then a picker whose result fills the name and number fields. The
 * confirm button checks the number, turns it into E.164 using the current country, and sends it
 * with the stored device and reservation ids. The view model reports auth and sharing results back
 * as events, which are shown as alerts.
 */
package com.ixrarix.mobilekey.activity

import res.R

import app.splash.CommonDialog
import app.api.ApiClient
import app.ui.binding.InputFormBinding

import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import logging.AppLogger

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Html

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber
import com.ixrarix.global.activity.BaseActivity
import com.ixrarix.global.model.CountryCode
import com.ixrarix.global.model.CountryCodeApiData
import com.ixrarix.mobilekey.component.MobileKeyInfoEvent
import com.ixrarix.mobilekey.dialog.MobileKeyTelDialog
import com.ixrarix.mobilekey.model.MobileKeyShareRequest
import com.ixrarix.mobilekey.viewmodel.MobileKeyInfoViewModel
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.ixrarix.util.showToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen state lives in the binding, the selected country code and the fetched country list; the
 * view model's state LiveData is the only way results come back from the auth and share requests.
 */
class MobileKeyShareActivity : BaseActivity() {

    private lateinit var binding: InputFormBinding
    private val viewModel : MobileKeyInfoViewModel by viewModels()

    /**
     * Assigned in mobileKeyInit before any click listener can read it, so reqMobileKeyShare always
     * has a region to parse with.
     */
    private lateinit var countryCode: CountryCode
    /**
     * Stays null until the country API succeeds, so tapping the country selector before then does
     * nothing.
     */
    private var countryCodeList: List<CountryCode>? = null
    /**
     * Nullable so reqContact quietly does nothing if the launcher has not been registered yet.
     */
    private var mContactResultLauncher : ActivityResultLauncher<Intent>? = null


    /**
     * An auth key error closes the screen once its alert is dismissed, while a share error leaves
     * the form open for another try; any other event type is only logged.
     */
    private fun mobileKeyEventHandler(event: MobileKeyInfoEvent) {

        val type = event.type
        val code = event.code

        AppLogger.log("## MOBILE_KEY_INFO_EVENT : $type [$code]")

        when(type) {

            MobileKeyInfoEvent.Type.AUTH_KEY_ERROR -> {
                showError(event.code, true)
            }
            MobileKeyInfoEvent.Type.KEY_SHARE_SUCCESS -> {
                val title = getString(R.string.alertTitle)
                val confirm = getString(R.string.confirmLabel)
                // On success the confirm label is shown as the message, and dismissing the alert
                // closes the screen.
                showAlert(title, confirm) { _, _ ->
                    finish()
                }
            }
            MobileKeyInfoEvent.Type.KEY_SHARE_ERROR -> {
                showError(event.code, false)
            }
            else -> { }
        }
    }

    private fun mobileKeyInit() {
        AppLogger.log("## MOBILE_KEY_INFO INIT")

        val defaultCountryName = getString(R.string.defaultCountryName)
        countryCode = CountryCode("82", defaultCountryName, "KR")
        val msgFormat = getString(R.string.telLabelFormat)
        // This first label uses the raw name, while setCoutryCode parses the name as HTML before
        // display.
        binding.webViewMassage.text = String.format(msgFormat, countryCode.ntnNm, countryCode.intrTelNtnNo)
        viewModel.mobileKeyInit()
        // Observing with this activity as lifecycle owner means events are only delivered while
        // the screen is started.
        viewModel.state.observe(this) { event ->
            mobileKeyEventHandler(event)
        }

    }

    //추 후 권한이 허가될때에도 콜됨
    private fun reqContact() {

        // Picking from the phone data URI returns a URI to one phone row, which is why
        // setContactInfo can read both DISPLAY_NAME and NUMBER from it.
        val pickIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
        mContactResultLauncher?.let { launcher ->
            launcher.launch(Intent.createChooser(pickIntent, null))
        }
    }

    private fun reqCountryCode() {
        val language = Preferences.shared.getString("language")
        // Retrofit on Android delivers these callbacks on the main thread, so the views can be
        // updated inside onResponse directly.
        ApiClient().fetchCountryCode(language).enqueue(object: Callback<CountryCodeApiData> {
            override fun onResponse(call: Call<CountryCodeApiData>, response: Response<CountryCodeApiData>) {
                if(response.isSuccessful) {
                    AppLogger.log("## LH_SETTING API getCountryCode : SUCCESS - ${response.body()?.data.toString()}")
                    countryCodeList = response.body()?.data

                    val language = Preferences.shared.getString("language")
                    // Maps the app language to a region code, for example "ja" gives "JP" and any
                    // unlisted language falls back to "KR".
                    val code = when(language) {
                        "ko" -> "KR"
                        "en" -> "US"
                        "ja" -> "JP"
                        "zh" -> "CN"
                        "ru" -> "RU"
                        "vi" -> "VN"
                        "my" -> "MM"
                        else -> "KR"
                    }
                    // Only the first entry with a matching region is applied; if none matches, the
                    // current country stays selected.
                    val applyList = response.body()?.data?.filter { it.owsNtcd == code }
                    if (!applyList.isNullOrEmpty()) {
                        setCoutryCode(applyList[0])
                    }
                    // Calling updateUi again only replaces the click listeners, so the selector
                    // starts working now that the list is loaded.
                    updateUi()
                }
                else {
                    AppLogger.log("## LH_SETTING API getCountryCode : ERROR ")
                }
            }

            override fun onFailure(call: Call<CountryCodeApiData>, t: Throwable) {
                AppLogger.log("## LH_SETTING API getCountryCode : FAILURE : ${t.message}")
            }
        })
    }

    private fun reqMobileKeyShare() {
        val deviceId = Preferences.shared.getString("mobileKeyDeviceId")
        val reservationId = Preferences.shared.getString("mobileKeyReservationId")
        val name = binding.emailEdittext.text.toString()
        val numberTxt = binding.passwordEdittext.text.toString()
        val phoneUtil = PhoneNumberUtil.getInstance()
        // The selected region is used for numbers with no leading plus, so "01012345678" under
        // "KR" is formatted as "+821012345678".
        val numberProto: PhoneNumber = phoneUtil.parse(numberTxt, countryCode.owsNtcd)
        val number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164)
        val regionCode = countryCode.owsNtcd

        // The contact name is read from emailEdittext and the phone number from passwordEdittext,
        // because the form layout is shared with other screens.
        val param = MobileKeyShareRequest(deviceId, reservationId, name, "", number, regionCode)
        viewModel.requestKeySharing(param)
    }

    //권한 요청
    private fun requestPermission() {
        AppLogger.log("## MOBILE_KEY 연락처 권한이 없는 경우 권한 요청")
        // If the permission is already granted, TedPermission calls onPermissionGranted straight
        // away and the picker opens with no prompt.
        TedPermission.create().setPermissionListener(object : PermissionListener {
            override fun onPermissionGranted() {
                AppLogger.log("권한있음. NEXT")
                reqContact()
            }

            override fun onPermissionDenied(permissions: List<String?>?) {
                AppLogger.log("권한없음. 권한요청")
                val message = getString(R.string.permissionMessage)
                val dialog = CommonDialog(this@MobileKeyShareActivity)
                val title = getString(R.string.alertTitle)
                dialog.showTitledDialog(title, message) { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // A positive answer opens this app's system settings page so the user can
                        // grant the permission, and the screen is closed.
                        this@MobileKeyShareActivity.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + this@MobileKeyShareActivity.packageName))
                        )
                        finish()
                        dialog.dismiss()
                    }
                }
            }
        })
            .setPermissions(Manifest.permission.READ_CONTACTS)
            .check()

        AppLogger.log("## MOBILE_KEY requestPermission")
    }

    private fun setContactInfo(data: Intent) {

        var contactName: String? = null
        var contactNumber: String? = null

        val contactData = data.data
        contactData?.let { uri ->
            contentResolver.query(uri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.let { cursor ->
                cursor.moveToFirst()
                contactName = cursor.getString(0)
                contactNumber = cursor.getString(1)
                cursor.close()
                AppLogger.log("## 연락처 number : $contactNumber")

                binding.emailEdittext.setText(contactName)
                binding.passwordEdittext.setText(contactNumber)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding has to exist before mobileKeyInit, which writes the country label into it.
        binding = InputFormBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mobileKeyInit()
        updateUi()
        viewModel.requestAuthKey(this)
        reqCountryCode()

        // Registration is done in onCreate because the Activity Result API requires launchers to
        // be registered before the activity is started.
        mContactResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            AppLogger.log("## MOBILE_KEY CONTACT RESULT_LAUNCHER")
            // A picker closed without a selection returns no data, and the form is left as it was.
            result?.data?.let { setContactInfo(data = it) }
        }
    }

    private fun setCoutryCode(countryCodeInfo: CountryCode) {
        countryCode = countryCodeInfo
        // The name from the API is parsed as HTML, so any markup or entities in it are rendered
        // rather than shown as raw text.
        val countryNm = Html.fromHtml(countryCodeInfo.ntnNm, Html.FROM_HTML_MODE_LEGACY)
        val msgFormat = getString(R.string.telLabelFormat)
        binding.webViewMassage.text = String.format(msgFormat, countryNm, countryCode.intrTelNtnNo)
    }

    private fun showError(code: Int, isClose: Boolean) {
        val errorFormat = getString(R.string.errorFormat)
        // The numeric code is put into the localized error format, so the user sees which code
        // failed.
        val message = String.format(errorFormat, code)
        val title = getString(R.string.alertTitle)
        showAlert(title, message) { _, _ ->
            if(isClose) {
                finish()
            }
        }
    }

    private fun updateUi() {
        AppLogger.log("## MOBILE_KEY_INFO UPD_UI")
        // The country dialog passes the chosen entry back to setCoutryCode, which updates both the
        // region used for parsing and the label.
        binding.customAlertViewLayout.setOnClickListener {
            AppLogger.log("## COUNTRY_CODE : $countryCodeList")
            countryCodeList?.let { list ->
                MobileKeyTelDialog(this, list) { code ->
                    setCoutryCode(code)
                }.show()
            }
        }

        binding.xButton.setOnClickListener {
            // The contact picker only opens through the permission flow, never directly from this
            // button.
            requestPermission()
        }

        binding.okButton.setOnClickListener {
            val phone = binding.passwordEdittext.text.toString()
            // Only a number that passes this check is sent on to reqMobileKeyShare for parsing and
            // the share request; otherwise a toast is shown and nothing is sent.
            if(!Utillity.isPhoneNumberCheck(phone)) {
                val message = getString(R.string.invalidPhoneMessage)
                showToast(message)
            }
            else {
                reqMobileKeyShare()
            }
        }

        // Closes the screen with no request sent.
        binding.verticalAlertLayout.setOnClickListener {
            finish()
        }

    }
}
