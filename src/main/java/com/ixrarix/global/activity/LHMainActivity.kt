package com.ixrarix.global.activity

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import app.api.ApiClient
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.ixrarix.global.activity.fragment.WebFragment
import com.ixrarix.global.model.PushInfoReqData
import com.ixrarix.mobilekey.activity.MobileKeyActivity
import com.ixrarix.util.DateFormatUtil
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.ixrarix.util.toYn
import app.config.ServerConfig
import app.ui.binding.FragmentContainerBinding
import app.splash.SplashDialogs
import logging.AppLogger
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import res.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import viewmodel.MainViewModel
import java.util.Date
import kotlin.system.exitProcess

class LHMainActivity : BaseActivity() {
    private lateinit var binding: FragmentContainerBinding
    private val viewModel: MainViewModel by viewModels()
    private var analytics: FirebaseAnalytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        // Android 14 and later use overrideActivityTransition; older versions use the deprecated
        // call. Zero resources mean the activity opens with no animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        // Set before super.onCreate so anything running inside it already sees isActivityRunning()
        // as true.
        isRunning = true
        super.onCreate(savedInstanceState)

        binding = FragmentContainerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.logoImage.contentDescription = getString(R.string.logo_description)
        // Hands the launch extras to the WebFragment declared in the layout; later intents go
        // through handleIntent instead.
        binding.fragmentView.getFragment<WebFragment>().arguments =
            intent.extras

        showAppGuide()

        initAnalytics()

        handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
    }

    override fun onResume() {
        super.onResume()

        val sfmcDeviceId = Preferences.shared.getString("sfmcDeviceId")
        val isPushAgreeInit = Preferences.shared.getBoolean("pref_push_agree_init")

        // Resends consent quietly (hideAlert = true) once onboarding is done, no SFMC device id
        // has been stored yet and a push token now exists. The saved flags are resent as they are.
        if (isPushAgreeInit && sfmcDeviceId.isEmpty() && Utillity.getPushDeviceId().isNotEmpty()) {
            val isInfoAgree = Preferences.shared.getBoolean("information_push")
            val isMktAgree = Preferences.shared.getBoolean("marketing_push")
            sendPushInfo(isMktAgree, isInfoAgree, true)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // ---------------------------------------------------------------------------
    // 인텐트 처리 (딥링크 / 디지털키 / 팝업 URL)
    // ---------------------------------------------------------------------------

    private fun handleIntent(intent: Intent) {
        // Only one target is handled per intent, in this order: popup_url, then MobileKeyUri, then
        // url.
        val popupUrl = intent.getStringExtra("popup_url")
        val mainUrl = intent.getStringExtra("url")
        val mobileKeyUri = intent.getStringExtra("MobileKeyUri")
        AppLogger.debug("## onNewIntent() - popupUrl : $popupUrl")
        AppLogger.debug("## onNewIntent() - URL : $mainUrl")
        if (!popupUrl.isNullOrEmpty()) {
            val popupIntent = Intent(this, PopupWebActivity::class.java).putExtra("popup_url", popupUrl)
            startActivity(popupIntent)
        } else if (!mobileKeyUri.isNullOrEmpty()) {
            val mobileKeyIntent = Intent(this, MobileKeyActivity::class.java)
            mobileKeyIntent.putExtra("MobileKeyUri", mobileKeyUri)
            startActivity(mobileKeyIntent)
        } else if (!mainUrl.isNullOrEmpty()) {
            viewModel.loadUrl(mainUrl)
        }
    }

    /**
     *  첫 실행 가이드 다이얼로그 노출 (앱 소개)
     *  동의 완료 시 "pref_app_guide" 저장 후 권한 안내 단계로 넘어감
     */
    private fun showAppGuide() {
        AppLogger.debug("## MAIN STEP - APP_GUIDE")
        // Onboarding chain: app guide, permission guide, notification permission, push consent,
        // then the splash animation. Each step is skipped once its preference flag is set, so
        // later launches go straight to the animation.
        if (!Preferences.shared.getBoolean("pref_app_guide")) {
            val splashDialogs = SplashDialogs(this)
            splashDialogs.showGuideDialog { dialog, which ->
                Preferences.shared.putBoolean("pref_app_guide", true)

                // 중립 버튼 선택 시 리워즈 로그인 페이지로 이동
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // The flag is saved before this load, so the guide is not shown again even if
                    // the app closes during the rewards page.
                    val url = ServerConfig.UrlHelper.buildUrl("/global/%s/login/rewards")
                    viewModel.loadUrl(url)
                }

                showPermissionGuide()
            }
        } else {
            showPermissionGuide()
        }
    }

    /**
     *  권한 안내 다이얼로그 노출
     *  동의 완료 시 "pref_permission_guide" 저장 후 권한 요청 단계로 넘어감
     */
    private fun showPermissionGuide() {
        AppLogger.debug("## MAIN STEP - PERMISSION_GUIDE")
        if (!Preferences.shared.getBoolean("pref_permission_guide")) {
            val splashDialogs = SplashDialogs(this)
            splashDialogs.showCloseDialog { dialog, which ->
                Preferences.shared.putBoolean("pref_permission_guide", true)
                requestPermission()
            }
        } else {
            requestPermission()
        }
    }

    /**
     * 접근 권한 요청
     *
     * 푸시 동의 처리 이력이 있다면 권한 요청을 건너뜀 (푸시 동의창 중복 노출 방지)
     */
    private fun requestPermission() {
        AppLogger.debug("## MAIN STEP - REQUEST_PERMISSION")
        // Once consent has been handled, the permission request is skipped too, so the consent
        // dialog never appears twice.
        if (!Preferences.shared.getBoolean("pref_push_agree_init")) {
            requestNotificationPermission()
        } else {
            startSplashAnimation()
        }
    }

    /**
     * 알림 권한 요청 (API 33 이상 대응)
     *
     * 알림 권한 요청 결과에 따라 다음 단계인 사용자의 푸시 동의 여부 확인으로 넘어감.
     * API 33 미만에서는 권한이 있는 것으로 처리한다.
     */
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS exists only from Android 13. Earlier versions grant notifications at
        // install, so the flow continues as if granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissionCallback =
                object : PermissionListener {
                    override fun onPermissionGranted() {
                        AppLogger.debug("## 권한있음. NEXT")

                        // 권한이 허용 시
                        checkPushAgreement(true)
                    }

                    override fun onPermissionDenied(
                        permissions: List<String?>,
                    ) {
                        AppLogger.debug("## 권한 거절")

                        // 권한이 거절 시
                        checkPushAgreement(false)
                    }
                }
            TedPermission.create().setPermissionListener(permissionCallback).setPermissions(
                android.Manifest.permission.POST_NOTIFICATIONS,
            ).check()
        } else {
            checkPushAgreement(true)
        }
    }

    /**
     * 푸시 수신 동의
     * - 알림 권한이 부여된 상태에서 유저의 마케팅/이벤트&소식 알림 수신 동의 여부 체크
     * - 최초 1회만 노출하며, 한번 통과한 후에는 이 단계를 건너뜀.
     *
     * [팝업 동작]
     * 1. 알림 권한이 승인된 경우
     *    - 푸시 수신 동의 팝업을 노출하고, 선택 결과를 푸시 서버에 반영.
     *
     * 2. 알림 권한이 거부된 경우
     *    - 푸시 수신 동의 팝업은 노출되지 않음.
     *    - 내부적으로 "마케팅: No, 이벤트 알림: No" 상태로 처리.
     */
    private fun checkPushAgreement(isPermissionGranted: Boolean) {
        AppLogger.debug("## MAIN STEP - PUSH_AGREE")

        // 최초 접속 시에만 노출 (푸시 동의)
        if (!Preferences.shared.getBoolean("pref_push_agree_init")) {
            if (isPermissionGranted) {
                val guideDialogs = SplashDialogs(this)

                // The dialog reports (info, marketing), but sendPushInfo takes (marketing, info).
                // Keep the argument order straight when changing either.
                guideDialogs.showPushConsentDialog { isInfAgreed, isMktAgreed ->
                    onPushAgreeDialogResult(isInfAgreed, isMktAgreed)
                }
            } else {
                // 푸시 /수신동의 처리 완료 유저 값 셋팅
                Preferences.shared.putBoolean("pref_push_agree_init", true)

                // 푸시 수신 거부 처리 (마케팅:N / 이벤트 소식 알림:N)
                // 마케팅 수신 동의 No / 이벤트&소식 알림 수신 동의 No 동일하게 처리
                sendPushInfo(mktYn = false, infoYn = false, hideAlert = false)
            }
        } else {
            // 애니메이션 처리
            startSplashAnimation()
        }
    }

    /**
     * 푸시 수신 동의 다이얼로그 선택 결과 처리
     */
    private fun onPushAgreeDialogResult(
        isInfAgreed: Boolean, // 이벤트&알림 수신 동의 여부
        isMktAgreed: Boolean, // 마케팅 수신 동의 여부
    ) {
        AppLogger.debug("## DIALOG_SPLASH_PUSH INFO AGREE : $isInfAgreed")
        AppLogger.debug("## DIALOG_SPLASH_PUSH MKT AGREE : $isMktAgreed")

        // 푸시 /수신동의 처리 완료 유저 값 셋팅
        Preferences.shared.putBoolean("pref_push_agree_init", true)

        // 푸시 수신 동의 값 api call 후 alert noti
        sendPushInfo(isMktAgreed, isInfAgreed, false)
    }

    /**
     * 푸시 수신 동의 값을 푸시 서버에 저장하고 결과 안내 alert를 노출한다.
     *
     *  - 이벤트&알림 수신 동의 안내 alert 후 마케팅 수신 동의 안내 alert를 이어서 노출
     *  - 푸시 토큰이 없으면 동의 값만 저장하고 애니메이션으로 넘어감
     */
    private fun sendPushInfo(
        mktYn: Boolean = false,
        infoYn: Boolean = false,
        hideAlert: Boolean = false,
    ) {
        val pushDeviceId = Utillity.getPushDeviceId()
        // With no push token there is no server call. The choices are stored locally and no alert
        // is shown.
        if (pushDeviceId.isEmpty()) {
            Preferences.shared.putBoolean("information_push", infoYn)
            Preferences.shared.putBoolean("marketing_push", mktYn)
            // 애니메이션 처리
            startSplashAnimation()
        } else {
            val uuid = Utillity.getDevicesUUID(this)
            val reqData =
                PushInfoReqData(
                    "LH120002",
                    pushDeviceId,
                    uuid,
                ).apply {
                    infLnmAgmYn = infoYn.toYn()
                    mrktAgmYn = mktYn.toYn()
                    // Always sent as not agreed; no dialog collects this value.
                    tqttAgmYn = false.toYn()
                    lnggCd = Utillity.getLanguage()
                }

            AppLogger.debug("## SPLASH SET_PUSH_INFO - $reqData")

            val apiClient = ApiClient()
            val pushInfoCall = apiClient.postPushInfo(reqData)
            pushInfoCall.enqueue(
                object : Callback<Any> {
                    override fun onResponse(
                        call: Call<Any>,
                        response: Response<Any>,
                    ) {
                        if (response.isSuccessful) {
                            AppLogger.debug("## SPLASH SET_PUSH_INFO : SUCCESS")

                            val date = Date()
                            val language = Utillity.getLanguage()
                            val dateString = DateFormatUtil.toDateString(date, language)
                            // On success only, local flags are written after the server accepts
                            // them. On failure they keep their previous values.
                            Preferences.shared.putBoolean("information_push", infoYn)
                            Preferences.shared.putBoolean("marketing_push", mktYn)

                            // 푸시 동의 API 호출시 메시지 팝업 여부
                            if (!hideAlert) {
                                val message =
                                    if (infoYn) {
                                        getString(R.string.info_push_agree, dateString)
                                    } else {
                                        getString(R.string.info_push_disagree, dateString)
                                    }
                                val mktMessage =
                                    if (mktYn) {
                                        getString(R.string.marketing_push_agree, dateString)
                                    } else {
                                        getString(R.string.marketing_push_disagree, dateString)
                                    }

                                // Alerts are chained: info result, then marketing result, then the
                                // splash animation.
                                showAlert(getString(R.string.alert_title), message) { _, _ ->
                                    showMarketingAlert(mktMessage)
                                }
                            }
                        } else {
                            AppLogger.debug("## SPLASH SET_PUSH_INFO : ERROR ")

                            // 푸시 설정 저장 실패시 에러 팝업 노출
                            showAlert(
                                getString(R.string.alert_title),
                                getString(R.string.error_message),
                            ) { _, _ ->
                                finish()
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<Any>,
                        t: Throwable,
                    ) {
                        AppLogger.debug("## SPLASH SET_PUSH_INFO : FAILURE : ${t.message}")

                        // 푸시 설정 저장 실패시 에러 팝업 노출
                        showAlert(getString(R.string.alert_title), getString(R.string.error_message)) { _, _ ->
                            finish()
                        }
                    }
                },
            )
        }
    }

    /** 마케팅 수신 동의 결과 안내 alert */
    private fun showMarketingAlert(mktMsg: String) {
        showAlert(
            getString(R.string.alert_title),
            mktMsg,
        ) { _, _ ->
            // 애니메이션 처리
            startSplashAnimation()
        }
    }

    /**
     * fade out 애니메이션 처리
     *
     * 앱가이드 / 접근권한 / 푸시동의 여부를 거쳐서 애니메이션 처리
     */
    private fun startSplashAnimation() {
        AppLogger.debug("## MAIN STEP - INIT ANIMATION")

        // 애니메이션 리스너 정의
        val animatorListener =
            object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // 애니메이션 종료시 푸터 숨김 처리
                    binding.headerLayout.visibility = View.GONE
                    setBarTheme()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            }

        // 로고
        val logoFadeOut = ObjectAnimator.ofFloat(binding.logoImage, "alpha", 1f, 0f)
        // Timeline: the logo fades over 0–1000 ms and the footer fades over 1500–2000 ms. Only the
        // footer has the listener, so the bar theme changes about 2 s after start.
        logoFadeOut.duration = 1000
        logoFadeOut.start()

        // 푸터
        val footerFadeOut =
            ObjectAnimator.ofFloat(binding.headerLayout, "alpha", 1f, 0f)
        footerFadeOut.startDelay = 1500
        footerFadeOut.duration = 500
        footerFadeOut.addListener(animatorListener)
        footerFadeOut.start()
    }

    companion object {
        // 액티비티 실행 상태
        private var isRunning = false

        // Activity 실행 상태 확인 메서드
        fun isActivityRunning(): Boolean {
            return isRunning
        }
    }

    private fun initAnalytics() {
        analytics = Firebase.analytics
    }

    override fun finish() {
        super.finish()

        // Reset here because exitProcess stops the process before onDestroy runs.
        isRunning = false
        CookieManager.getInstance().removeAllCookies(null)
        // Any finish() call, including those from error alerts, clears WebView cookies and then
        // terminates the process instead of only closing this activity.
        exitProcess(0)
    }
}
