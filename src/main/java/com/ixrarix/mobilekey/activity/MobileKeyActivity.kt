/*
 * Runs the digital key screen: it requests Bluetooth and location permissions, starts the view
 * model, and then reacts to the key events the view model publishes. onCreate asks for
 * permissions, and only a grant leads to mobileKeyInit, which observes the view model state and
 * logs in, or only draws the stored key when offline. Each event is routed to updateView, which
 * fills the key details, to onActive, which turns the key on for a 60-second countdown, or to
 * keyDeactivated. The countdown timer and the refresh count are shared across these methods, and
 * Preferences holds the guide flag and the last error code.
 */
package com.ixrarix.mobilekey.activity

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.ixrarix.global.activity.BaseActivity
import com.ixrarix.mobilekey.component.MobileKeyEvent
import com.ixrarix.mobilekey.dialog.MobileKeyGuideDialog
import com.ixrarix.mobilekey.model.MobileKeyApiRequest
import com.ixrarix.mobilekey.viewmodel.MobileKeyViewModel
import com.ixrarix.util.DateFormatUtil
import com.ixrarix.util.MobileKeyUtil
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.ixrarix.util.vibrate
import app.ui.binding.MobileKeyBinding
import app.splash.CommonDialog
import com.gun0912.tedpermission.PermissionListener
import logging.AppLogger
import com.gun0912.tedpermission.normal.TedPermission
import res.R
import java.util.UUID

/**
 *  디지털키 메인화면
 */
class MobileKeyActivity : BaseActivity() {

    companion object {
        /**
         * Activation window in milliseconds: 60 * 1000 = 60000, so the countdown runs 60 seconds.
         */
        private const val mobileKeyActiveTime: Long = 60 * 1000
    }

    private lateinit var binding: MobileKeyBinding
    private var mResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Holds the countdown that onActive starts. It is nulled after a door opens and in onStop, so
     * a later onStop or onActive never touches a finished timer.
     */
    private var timer: CountDownTimer? = null
    /**
     * Counts successful activations. From the third one onward, updateView and the timer's
     * onFinish show the refresh limit message instead of the guide.
     */
    private var refreshCnt = 0

    private val viewModel: MobileKeyViewModel by viewModels()

    /**
     * 블루투스 사용가능 여부 체크
     * 블루투스 권한을 요청하지 않음
     */
    private fun checkBluetoothStatus(): Boolean {
        // A device without Bluetooth gives a null adapter and falls through to the alert just like
        // a disabled one. No permission is needed for this check.
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            return true
        }
        val title = getString(R.string.alertTitle)
        val text = getString(R.string.bluetoothDisabledMessage)
        showAlert(title, text)
        return false
    }

    private fun initView() {
        binding.btnTopLeft.setOnClickListener {
            finish()
        }
    }

    /**
     * 키 비활성화 처리
     *
     * @param isDoorOpen 도어 열기 o/x
     */
    private fun keyDeactivated(isDoorOpen: Boolean) {
        // The view model is always told first. The two branches only change what the screen shows.
        viewModel.keyDeactivate()
        if (isDoorOpen) {
            // A door opening resets the stored error code that the ERROR event writes before
            // finishing.
            Preferences.shared.putString("mobileKeyError", "")
            binding.primaryAnimation.visibility = View.INVISIBLE
            binding.secondaryAnimation.visibility = View.VISIBLE
            binding.secondaryAnimation.playAnimation()
            binding.confirmationData2.visibility = View.GONE
            binding.btnBottomCancel.visibility = View.VISIBLE
            binding.instructionTextView.text = getString(R.string.doorOpenedMessage)

            vibrate()
            // The timer is cancelled and nulled so that its onFinish never runs. This keeps the
            // door-opened message on screen even when onStop runs later.
            timer?.cancel()
            timer = null
        } else {
            // The timer is not cancelled here. When called from onFinish or from onActive, the
            // countdown either has already ended or is replaced right after.
            binding.floatingLegendText.isEnabled = false
            binding.ibroomLegendText.isEnabled = false

            // set warning text
            var text = getString(R.string.keyInactiveMessage)
            text += "\n" + getString(R.string.keyInactiveDetail)
            binding.instructionTextView.text = text
        }
    }

    private fun mobileKeyEventHandler(event: MobileKeyEvent) {

        AppLogger.log("## MOBILE_KEY_EVENT : " + event.type + " [" + event.code + "]");

        when (event.type) {
            // WAIT leaves the screen exactly as it is.
            MobileKeyEvent.Type.WAIT -> return
            MobileKeyEvent.Type.SUCCESS_AUTH_KEY -> updateView()
            MobileKeyEvent.Type.SUCCESS -> {
                updateView()
                // showGuide returns true when it opened the guide dialog, and the dialog's
                // callback then activates the key. onActive runs here only when the guide was seen
                // before, so activation happens once either way.
                if (!showGuide())
                    onActive()
            }
            MobileKeyEvent.Type.SUCCESS_CHECKOUT -> updateView()
            MobileKeyEvent.Type.DOOR_OPEN -> {
                keyDeactivated(true)
            }
            MobileKeyEvent.Type.DOOR_ERROR -> keyDeactivated(false)
            MobileKeyEvent.Type.KEY_STATUS_NONE -> {
                // 발급된 키 표시
                updateView()
            }
            MobileKeyEvent.Type.KEY_STATUS_ISSUED -> {
                // 발급된 키 표시
                updateView()

                if (!showGuide())
                    onActive()
            }
            // A reissued status deliberately leaves the screen untouched.
            MobileKeyEvent.Type.KEY_STATUS_REISSUED -> {
            }
            MobileKeyEvent.Type.ERROR -> {
                // The alert is skipped while the activity is finishing. The error code is stored
                // and the screen closed only when the alert is dismissed.
                if (!isFinishing) {
                    val message = String.format(getString(R.string.errorCodeFormat), event.code);
                    showAlert("알림", message) { dialog: DialogInterface?, which: Int ->
                        Preferences.shared.putString("mobileKeyError", event.code.toString())
                        finish()
                    }
                }
            }
        }
    }

    private fun mobileKeyInit() {
        AppLogger.log("## MOBILE_KEY INIT");
        viewModel.mobileKeyInit()
        // The observer is bound to this activity's lifecycle, so events arrive only while it is at
        // least started. Events then drive every later screen change.
        viewModel.getState().observe(this) { event->
            mobileKeyEventHandler(event)
        }

        // 디지털 키 Intent 로부터 프로세스 ID 를 가져옴
        val mobileKeyUri = intent.getStringExtra("MobileKeyUri")

         var apiRequest: MobileKeyApiRequest? = null
        AppLogger.log("## MOBILE_KEY INIT PROCID : " + mobileKeyUri);
        if (mobileKeyUri != null && mobileKeyUri.isNotEmpty()) {
            // An API request is built only when no process ID is stored or the URI does not contain
            // it, ignoring case. Otherwise requestLogin receives null.
            if (Preferences.shared.getString("mobileKeyProcessId").let { it.isEmpty() || !mobileKeyUri.contains(it, true) }) {
                apiRequest = MobileKeyApiRequest(mobileKeyUri, UUID.randomUUID().toString(), null)
            }
        }

        AppLogger.log("## MOBILE_KEY INIT REQ : " + apiRequest);
        // 오프라인 모바일키 여부 정보 intent 예외처리
        val isOffline = intent.getBooleanExtra("MobileKey_Offline", false)
        // Offline mode skips the login and draws whatever key MobileKeyUtil already holds.
        // updateView closes the screen if there is none.
        if (isOffline) {
            updateView()
        } else {
            viewModel.requestLogin(apiRequest)
        }
        initView()
    }

    /**
     * 디지털 키 활성화 처리
     */
    private fun onActive() {
        val bluetoothOn = checkBluetoothStatus()
        AppLogger.log("## MOBILE_KEY ACTIVE - BLUETOOTH : $bluetoothOn");
        if (!bluetoothOn) return

        // Resets to the inactive state first, which disables floatingLegendText and
        // ibroomLegendText and shows the inactive warning. The lines below re-enable them only if
        // keyActivate succeeds.
        keyDeactivated(false)

        // When the view model refuses activation, the screen stays in the inactive state that
        // keyDeactivated(false) just drew, with no timer started.
        if (!viewModel.keyActivate()) return

        // This is counted only after a successful activation. For example, the third success makes
        // refreshCnt 3, so that countdown's onFinish shows the refresh limit text.
        refreshCnt++

        binding.floatingLegendText.isEnabled = true
        binding.ibroomLegendText.isEnabled = true
        // A guest name of a single space hides the name row. Any other value keeps it and hides
        // the video title instead.
        if (binding.guestNameValue.text == " ") {
            binding.guestNameValue.visibility = View.GONE
        } else {
            binding.watchVideoTitle.visibility = View.GONE
        }
        binding.confirmationData2.visibility = View.VISIBLE

        var msg = getString(R.string.activeGuideMessage)
        val impMsg = getString(R.string.activeGuideHighlight)
        // indexOf finds where the highlight starts in the guide message. For example, a
        // 6-character highlight at index 12 bolds characters 12 to 18. setSpan needs a
        // non-negative start, so the highlight text has to appear inside the message.
        val start = msg.indexOf(impMsg)
        val end = start + impMsg.length

        val span = SpannableStringBuilder(msg)
        span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        binding.instructionTextView.text = span

        binding.primaryAnimation.visibility = View.VISIBLE
        binding.secondaryAnimation.visibility = View.INVISIBLE
        binding.secondaryAnimation.cancelAnimation()

        // A running timer is cancelled first, so only the fresh one's onFinish deactivates the key
        // after 60 seconds.
        timer?.cancel()
        // The timer ticks every 1000 ms for mobileKeyActiveTime. onTick updates the remaining
        // seconds, and onFinish puts the key back into the inactive state.
        timer = object : CountDownTimer(mobileKeyActiveTime, 1000) {

            override fun onTick(leftTimeInMilliseconds: Long) {
                // Integer division drops the fraction, so 59999 ms left shows as 59.
                val formatTime = getString(R.string.countdownFormat, (leftTimeInMilliseconds / 1000).toInt())
                binding.expiryTime.text = formatTime
            }

            override fun onFinish() {
                AppLogger.log("## MOBILE_KEY : TIMER FININSHED - keyDeactivated");
                keyDeactivated(false)
                binding.btnBottomCancel.visibility = View.VISIBLE
                // The limit message replaces the inactive warning that keyDeactivated(false) just
                // set. btnBottomCancel stays visible so the user can still start another
                // activation.
                if (refreshCnt >= 3) {
                    binding.instructionTextView.text = getString(R.string.refreshLimitMessage)
                }
            }
        }.start()
    }

    /**
     * 블루투스/위치 권한 체크하여 허용 요청
     */
    private fun requestPermission() {

        val permissionCallback: PermissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                // 블루투스 허용되었으면 디지털 키 정보 요청
                AppLogger.log("권한있음. NEXT");
                mobileKeyInit()
            }

            // Any denial shows the dialog. The positive button opens this app's system settings
            // page, and every button then closes this screen.
            override fun onPermissionDenied(pendingPermissions: List<String?>) {
                AppLogger.log("권한없음. 권한요청");
                val message = getString(R.string.permissionDeniedMessage)
                val dialog = CommonDialog(this@MobileKeyActivity)
                val title = getString(R.string.alertTitle)
                dialog.showTitledDialog(title, message) { _: DialogInterface?, which: Int ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                                Uri.parse(
                                    "package:" + packageName
                                )
                            )
                        )
                    }
                    finish()
                }
            }
        }

        // Android 12 (API 31, S) and newer need the runtime BLUETOOTH_SCAN, CONNECT and ADVERTISE
        // permissions plus fine location. Older versions ask for the legacy Bluetooth permissions
        // and coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AppLogger.log("## MOBILE_KEY 권한이 없는 경우 권한 요청 - 버전 코드 S 이상");
            TedPermission.create()
                .setPermissionListener(permissionCallback)
                .setPermissions(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                .check()
        } else {
            AppLogger.log("## MOBILE_KEY 권한이 없는 경우 권한 요청");
            TedPermission.create()
                .setPermissionListener(permissionCallback)
                .setPermissions(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .check()
        }
    }

    private fun showGuide(): Boolean {
        // The guide flag is read from Preferences, so it persists across launches of this screen.
        val isGuide = Preferences.shared.getBoolean("mobileKeyGuide")
        AppLogger.log("## MOBILE_KEY SHOW_GUIDE");
        if (isGuide) {
            return false
        } else {
            // The flag is set before the dialog is shown, so the guide appears only the first
            // time, even if the dialog is closed without finishing.
            Preferences.shared.putBoolean("mobileKeyGuide", true)
            // Activation follows when the dialog reports back, whatever Boolean it passes.
            MobileKeyGuideDialog(this).show { _: Boolean ->
                onActive()
            }
            return true
        }
    }



    private fun updateView() {

        val mobileKey = MobileKeyUtil.getInstance(this).key
        // Without a stored key, nothing is drawn. The screen closes once the alert is dismissed.
        if (mobileKey == null) {
            val message = getString(R.string.noKeyMessage)

            showAlert(message
            ) { dialog: DialogInterface?, which: Int -> finish() }
            return
        }

        binding.videoViewLayout.visibility = View.GONE
        binding.confirmationDataLayout.visibility = View.VISIBLE

        AppLogger.log("## 발급된 모바일키가 존재함 : $mobileKey");
        var language = Utillity.getLanguage()
        // Dates are formatted in English for "vi" and "my". For example, "vi" becomes "en" before
        // the "yy.MM.dd (E)" pattern is applied.
        if (language == "vi" || language == "my") {
            language = "en"
        }
        AppLogger.log("## 베트남/미얀마 인 경우 영어로 : $mobileKey");

        val isOwn = Preferences.shared.getBoolean("mobileKeyOwner")
        val name = Preferences.shared.getString("mobileKeyHotelName")
        AppLogger.log("## 발급된 모바일키가 존재함 소유자 : $isOwn");
        AppLogger.log("## 발급된 모바일키가 존재함 호텔명 : $name");

        // The mobileKeyOwner flag controls whether the door title is shown: owners do not see it,
        // while others do.
        binding.doorTitle.visibility = if (isOwn) View.GONE else View.VISIBLE

        binding.floatingLegendText.text = name
        binding.ibroomLegendText.text = mobileKey.room
        binding.endDateIndication.text = DateFormatUtil.toDateString(mobileKey.checkIn, language, "yy.MM.dd (E)")
        binding.endDateValue.text = DateFormatUtil.toDateString(mobileKey.checkOut, language, "yy.MM.dd (E)")
        binding.endTimeIndication.text = DateFormatUtil.toDateString(mobileKey.checkIn, language, "yy.MM.dd (E)")
        binding.endTimeValue.text = DateFormatUtil.toDateString(mobileKey.checkOut, language, "yy.MM.dd (E)")

        // The same refresh limit check as in the timer's onFinish, so a redraw after the third
        // activation keeps the limit message.
        if (refreshCnt < 3) {
            binding.instructionTextView.text = getString(R.string.activeGuideMessage)
        } else {
            binding.instructionTextView.text = getString(R.string.refreshLimitMessage)
        }

        if (isOwn) {
            // The owner's button first turns the key off and then opens MobileKeyInfoActivity.
            // When it returns, the launcher registered in onCreate calls onActive again.
            binding.btnMiddleCancel.setOnClickListener {
                keyDeactivated(false)
                mResultLauncher?.launch(
                    Intent(
                        this@MobileKeyActivity,
                        MobileKeyInfoActivity::class.java
                    )
                )
            }
            binding.btnMiddleCancel.visibility = View.VISIBLE
        } else {
            binding.btnMiddleCancel.visibility = View.GONE
            // updateView can run several times, so clearing the listener stops a non-owner from
            // keeping one set by an earlier owner redraw.
            binding.btnMiddleCancel.setOnClickListener(null)
        }
        // The button hides itself before starting another activation. It becomes visible again
        // only through keyDeactivated(true) or the timer's onFinish.
        binding.btnBottomCancel.setOnClickListener { v: View ->
            v.visibility = View.GONE
            onActive()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MobileKeyBinding.inflate(layoutInflater)
        binding.setViewModel(viewModel)
        setContentView(binding.root)
        // Everything after the permission step starts from the permission callback. Without a
        // grant the view model is never initialised, and the screen closes through the denial
        // dialog.
        requestPermission()

        // Registration happens in onCreate, before the activity starts, as the Activity Result API
        // requires. Whatever result comes back, activation starts again.
        mResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            AppLogger.log("## MOBILE_KEY RESULT_LAUNCHER");
            onActive()
        }
    }

    /**
     * Leaving the screen deactivates the key, unregisters the view model and stops the countdown,
     * leaving the inactive view its onFinish shows. This keeps the key from staying active in the
     * background.
     */
    override fun onStop() {
        super.onStop()
        viewModel.keyDeactivate()
        viewModel.unregister()

        timer?.onFinish()
        timer?.cancel()
        timer = null
    }

    /**
     * Coming back registers the view model again, so a key that refresh activates reaches the door.
     */
    override fun onRestart() {
        super.onRestart()
        viewModel.mobileKeyInit()
    }
}
