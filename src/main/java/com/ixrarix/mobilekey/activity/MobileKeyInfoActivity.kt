/*
 * Shows a mobile key's stay details and the guests it is shared with, and opens the sharing
 * screen. On creation it starts the view model and observes its state, fills the stay fields, then
 * requests an auth key. A successful auth key event asks for the shared keys, and a successful
 * status event redraws the sharing section. Returning from the share screen requests the auth key
 * again, which repeats that chain.
 */
package com.ixrarix.mobilekey.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import app.ui.binding.ContentBinding
import com.ixrarix.global.activity.BaseActivity
import com.ixrarix.mobilekey.component.MobileKeyInfoEvent
import com.ixrarix.mobilekey.viewmodel.MobileKeyInfoViewModel
import com.ixrarix.util.DateFormatUtil
import com.ixrarix.util.Utillity
import com.ixrarix.util.showToast
import logging.AppLogger
import res.R

class MobileKeyInfoActivity: BaseActivity() {
    private lateinit var binding: ContentBinding

    private var mResultLauncher: ActivityResultLauncher<Intent>? = null

    private val viewModel: MobileKeyInfoViewModel by viewModels()

    /**
     * Error events show an alert with their code. Any other event type is only logged.
     */
    private fun mobileKeyEventHandler(event: MobileKeyInfoEvent) {
        AppLogger.log("## MOBILE_KEY_INFO_EVENT : ${event.type} [${event.code}]")

        when (event.type) {
            MobileKeyInfoEvent.Type.AUTH_KEY_SUCCESS -> viewModel.requestSharedKeys()
            MobileKeyInfoEvent.Type.KEY_STATUS_SUCCESS -> updateKeyShareUi()

            MobileKeyInfoEvent.Type.AUTH_KEY_ERROR -> showError(event.code)
            MobileKeyInfoEvent.Type.KEY_STATUS_ERROR -> showError(event.code)

            else -> { /* nothing to do */ }
        }
    }

    private fun mobileKeyInit() {
        AppLogger.log("## MOBILE_KEY_INFO INIT")

        viewModel.mobileKeyInit()
        // Observing with the activity as owner stops delivery once the activity is destroyed.
        viewModel.state.observe(this) { event ->
            mobileKeyEventHandler(event = event)
        }
    }

    private fun showError(code: Int) {
        // The error code is put into the localized unknown-error text.
        val message = String.format(getString(R.string.app_unknown_error), code)
        showAlert(msg = message)
    }

    /**
     * A null shared list leaves the whole sharing section as it was.
     */
    private fun updateKeyShareUi() {
        val sharedList = viewModel.mobileKeySharedList

        AppLogger.log("## MOBILE_KEY_SHARE UPDATE_UI - sharedList : ${sharedList?.sharedKeys}")

        if (sharedList != null) {
            val shareableCount = sharedList.shareableCount
            binding.textNormal.text = shareableCount.toString()

            // When nothing is shareable, the button is hidden.
            if (shareableCount > 0) {
                binding.buttonConfirm.visibility = View.VISIBLE
                binding.buttonConfirm.setOnClickListener {
                    mResultLauncher?.launch(Intent(this@MobileKeyInfoActivity, MobileKeyShareActivity::class.java))
                }
            } else {
                binding.buttonConfirm.visibility = View.GONE
            }

            val sharedKeys = sharedList.sharedKeys
            // Each refresh rebuilds the rows of the shared guests.
            binding.rightLayout.removeAllViews()
            // The left layout is shown only when the shared key list is null or empty.
            if (!sharedKeys.isNullOrEmpty()) {
                binding.leftLayout.visibility = View.GONE
                val container = binding.rightLayout
                for(sharedKey in sharedKeys) {
                    AppLogger.log("## SHARED_KEY INFO : $sharedKey")

                    // With attachToRoot false the row takes the container's layout params but is
                    // not attached, so addView adds it exactly once.
                    val view = layoutInflater.inflate(R.layout.item_mobile_key_info, container, false)
                    // Each row holds the guest's first and last name, formatted into the localized
                    // paragraph text.
                    view.findViewById<TextView>(R.id.paragraphGuest).text = String.format(getString(R.string.mobile_key_share_user_paragraph), sharedKey.firstName, sharedKey.lastName)
                    container.addView(view)
                }
            } else {
                binding.leftLayout.visibility = View.VISIBLE
            }
        }
    }

    private fun updateUi() {
        AppLogger.log("## MOBILE_KEY_INFO UPD_UI")

        // With no mobile key the text fields stay unset and a toast is shown, but the back button
        // is still wired below.
        viewModel.mobileKey?.let { mobileKey ->
            val hotelName = getPrefString("mobileKeyHotelName")
            val lang = Utillity.getLanguage()
            val floorLbl = getString(R.string.mobile_key_room_floor)
            val roomLbl = getString(R.string.mobile_key_room_room)
            // A floor label other than a single space goes before the room, as "Floor 1203". A
            // single-space label puts the room label after it instead, as "1203 Room".
            val roomLabel = floorLbl.takeIf { it != " " }?.let { String.format("%s %s", floorLbl, mobileKey.room) } ?: String.format("%s %s", mobileKey.room, roomLbl)

            binding.textBold.text = hotelName
            binding.textBasic.text = roomLabel
            // Check-in and check-out use a two-digit year, month, day and short weekday, localized
            // by the current language.
            binding.textBoldHigh.text = DateFormatUtil.toDateString(mobileKey.checkIn, lang, "yy.MM.dd (EE)")
            binding.textBoldLow.text = DateFormatUtil.toDateString(mobileKey.checkOut, lang, "yy.MM.dd (EE)")
        } ?: showToast(getString(R.string.mobile_key_info_empty))

        binding.buttonBack.setOnClickListener {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ContentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mobileKeyInit()
        updateUi()

        // 디지털 키 인증번호 요청!!
        viewModel.requestAuthKey(context = this@MobileKeyInfoActivity)

        // The callback ignores the result code, so a cancelled share screen also reloads the key
        // data.
        mResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            AppLogger.log("## MOBILE_KEY_INFO SHARE CALLBACK : $result")
            viewModel.requestAuthKey(context = this@MobileKeyInfoActivity)
        }

    }
}
