/*
 * Builds the app settings screen. onCreate presets three push toggles from stored Preferences
 * flags, plus a biometric toggle for logged-in users whose device can authenticate, and wires each
 * control to a handler. Each push handler saves its flag locally, shows a dated alert and sends
 * only that flag to the server through updatePushSettings, and PushInfoCallback only logs the
 * result. Turning biometrics on goes through a confirm dialog and then a biometric prompt. The
 * toggle and the stored "bioLogin" flag become true only in onBiometricSuccess.
 */
package com.ixrarix.global.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.biometric.BiometricPrompt.AuthenticationResult
import app.api.ApiClient
import app.ui.binding.ActivitySettingBinding
import com.ixrarix.global.model.LoginUserInfo
import com.ixrarix.global.model.PushInfoReqData
import com.ixrarix.util.BiometricUtil
import com.ixrarix.util.DateFormatUtil
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.ixrarix.util.toYn
import logging.AppLogger
import res.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date
import java.util.Locale

/**
 * 앱 설정 화면
 */
class SettingActivity : BaseActivity() {

    private lateinit var binding: ActivitySettingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ga4LogEvent("appSetting")

        window.navigationBarColor = getColor(R.color.white)

        // uses binding
        binding = ActivitySettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // values
        val language = Utillity.getLanguage()
        // formatDt is computed once, when the screen is created, and all three push listeners
        // capture it, so their alerts show the creation date rather than the date of the toggle.
        val formatDt = DateFormatUtil.toDateString(Date(), language)

        AppLogger.debug("## SETTING LANGUAGE - ${Locale.getDefault()}")
        AppLogger.debug("## SETTING LANGUAGE - $language")

        // version text
        val versionText = getString(R.string.setting_version, "5.0.4")
        binding.versionText.text = versionText

        // toggle - info push
        binding.informationPushToggle.isChecked = Preferences.shared.getBoolean("information_push")
        binding.informationPushToggle.setOnCheckedChangeListener { button, checked ->
            onInfoPushChanged(formatDt,button, checked)
        }

        // toggle - marketing push
        binding.marketingPushToggle.isChecked = Preferences.shared.getBoolean("marketing_push")
        binding.marketingPushToggle.setOnCheckedChangeListener { button, checked ->
            onMarketingPushChanged(formatDt,button, checked)
        }

        // toggle - etiquette push
        binding.etiquettePushToggle.isChecked = Preferences.shared.getBoolean("etiquette_push")
        binding.etiquettePushToggle.setOnCheckedChangeListener { button, checked ->
            onEtiquettePushChanged(formatDt,button, checked)
        }

        // toggle - biometric auth
        //  로그인 & 생체인증 사용 가능인 경우에만 버튼 활성화
        if(LoginUserInfo.shared.isLogin && BiometricUtil(this).canAuthenticate()){
            binding.biometricLayout.visibility = View.VISIBLE
            binding.biometricToggle.isChecked = Preferences.shared.getBoolean("bioLogin")
            // This is a click listener, not a checked-change listener, so the code that sets
            // isChecked in onBiometricToggleClick and onBiometricSuccess does not call this
            // handler again.
            binding.biometricToggle.setOnClickListener {
                onBiometricToggleClick(it)
            }
        }

        binding.openSettingsButton.setOnClickListener {
            openAppSettings(it)
        }

        // buttons
        binding.closeButton.setOnClickListener {
            onCloseClick(it)
        }

    }

    /**
     * The info flag is passed alone as the second argument, and the marketing and etiquette
     * arguments stay null so they are left out of the request.
     */
    private fun onInfoPushChanged(formatDt:String, button:CompoundButton, checked:Boolean) {
        Preferences.shared.putBoolean("information_push", checked)
        showAlert(if(checked) getString(R.string.info_push_on, formatDt) else getString(R.string.info_push_off, formatDt))
        updatePushSettings(null, checked, null)
    }
    private fun onMarketingPushChanged(formatDt:String, button:CompoundButton, checked:Boolean) {
        Preferences.shared.putBoolean("marketing_push", checked)
        showAlert(if(checked) getString(R.string.marketing_push_on, formatDt) else getString(R.string.marketing_push_off, formatDt))
        updatePushSettings(checked, null, null)
    }

    private fun onEtiquettePushChanged(formatDt:String, button:CompoundButton, checked:Boolean) {
        Preferences.shared.putBoolean("etiquette_push", checked)
        showAlert(if(checked) getString(R.string.etiquette_push_on, formatDt) else getString(R.string.etiquette_push_off, formatDt))
        updatePushSettings(null, null, checked)
    }

    private fun onBiometricToggleClick(view:View) {

        AppLogger.debug("## SETTING BIO_AUTH CHECKED : ${binding.biometricToggle.isChecked}")

        // When this click runs, the switch has already flipped, so isChecked is the state the user
        // asked for. It is reset to off right away so that it shows on only after
        // onBiometricSuccess sets it.
        val willTurnOn = binding.biometricToggle.isChecked
        binding.biometricToggle.isChecked = false // set false first

        if(willTurnOn) {
            requestBiometricAuth()
        }
        else {
            // Turning biometrics off needs no confirmation: only the stored flag is cleared, and
            // the switch is already off.
            Preferences.shared.putBoolean("bioLogin", false)
        }
    }

    /**
     * 시스템의 앱 상세 설정 화면으로 이동한다.
     * @param view 클릭된 뷰
     */
    private fun openAppSettings(view: View){
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:$packageName"))
        startActivity(intent)
    }

    private fun onCloseClick(view:View) {
        finish()
    }

    /**
     * 생체인증 요청 확인 Dialog 처리
     */
    private fun requestBiometricAuth(){
        val title = getString(R.string.confirm_title)
        val message = getString(R.string.biometric_confirm_message)
        val yes = getString(R.string.confirm_positive)
        val no = getString(R.string.confirm_negative)

        this.showVerticalConfirm(title, message, yes, no) { dialog, which -> onBiometricConfirm(dialog, which) }
    }

    private fun onBiometricConfirm(dialog: DialogInterface, which: Int) {
        // Only the positive button starts the biometric prompt, and any other button leaves the
        // switch off and the stored flag unchanged.
        when(which){
            DialogInterface.BUTTON_POSITIVE -> {
                AppLogger.debug("## SETTING_BIO 인증 요청")
                BiometricUtil(this).requestBiometric(::onBiometricSuccess, ::onBiometricError)
            }
            
            else -> return
        }
    }

    private fun onBiometricSuccess(result: AuthenticationResult) {
        AppLogger.debug("## SETTING_BIO 인증 성공")

        binding.biometricToggle.isChecked = true
        Preferences.shared.putBoolean("bioLogin", true)
    }

    /**
     * On error the switch stays off, as set in onBiometricToggleClick, and bioLogin is not
     * written.
     */
    private fun onBiometricError(errCode: Int?, errString: CharSequence?) {
        AppLogger.debug("## SETTING_BIO 생체인증 실패 ($errCode)")
    }

    /**
     * 푸시 수신 동의 상태 변경을 서버에 전송한다. null인 항목은 전송하지 않는다.
     * @param mkt 마케팅 푸시 수신 동의
     * @param info 정보 푸시 수신 동의
     * @param etq 에티켓 푸시 수신 동의
     */
    private fun updatePushSettings(mkt:Boolean?, info:Boolean?, etq:Boolean?) {

        // push token
        val pushToken = Utillity.getPushDeviceId()
        // Without a push token nothing is sent, even though the caller has already saved the
        // preference and shown the alert.
        if(pushToken.isEmpty()) return

        // For example, turning marketing off sets only mrktAgmYn from false.toYn(), while
        // infLnmAgmYn and tqttAgmYn keep whatever PushInfoReqData gives them by default.
        val reqData = PushInfoReqData("LH120002", pushToken, Utillity.getDevicesUUID(this))
            .apply {
                if(mkt != null) mrktAgmYn = mkt.toYn()
                if(info != null) infLnmAgmYn = info.toYn()
                if(etq != null) tqttAgmYn = etq.toYn()
                lnggCd = Utillity.getLanguage()
            }

        AppLogger.debug("## SETTING SET_PUSH_INF - $reqData")
        // The call is asynchronous and its outcome is only logged, so a failed request leaves the
        // local toggle and preference out of step with the server.
        ApiClient().postPushInfo(reqData).enqueue(PushInfoCallback())
    }

    /**
     * It is a nested class rather than an inner one, so it holds no reference to the activity and
     * cannot reach its views.
     */
    class PushInfoCallback() : Callback<Any> {

        override fun onResponse(call: Call<Any>, response: Response<Any>) {
            when {
                response.isSuccessful -> AppLogger.debug("## LH_SETTING API SET_PUSH_INFO : SUCCESS")
                else -> AppLogger.debug("## LH_SETTING API SET_PUSH_INFO : ERROR ")
            }
        }

        override fun onFailure(call: Call<Any>, t: Throwable) {
            AppLogger.debug("## LH_SETTING API SET_PUSH_INFO : FAILURE : ${t.message}")
        }
    }

}
