/*
 * Connects a web page shown in a WebView with native Android features. The page calls the
 * @JavascriptInterface methods, which read or write the Preferences keys refreshToken, autoLogin
 * and bioLogin, start other screens, or run biometric and SNS login flows. Each answer goes back
 * by posting to the WebView's thread and calling evaluateJavascript with a named page function
 * such as receiveDeviceInfo, receiveBioAuth or receiveAppLoginInfo, so the page must define those
 * functions. Bridge methods are invoked on a background thread, which is why WebView and dialog
 * work is wrapped in webView.post. Analytics calls turn the page's JSON strings into Bundles
 * through parseBundle before passing them to FirebaseAnalytics.
 */
package com.ixrarix.global.web

import app.api.ApiClient
import app.config.ServerConfig
import app.splash.CommonDialog
import res.R
import logging.AppLogger
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.fragment.app.FragmentActivity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.Settings
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixrarix.global.activity.SettingActivity
import com.ixrarix.global.model.LoginUserInfo
import com.ixrarix.global.model.PushInfoReqData
import com.ixrarix.global.sns.GoogleOAuth
import com.ixrarix.global.sns.KakaoLogin
import com.ixrarix.global.sns.NaverLogin
import com.ixrarix.global.sns.SnsUserInfo
import com.ixrarix.mobilekey.activity.MobileKeyActivity
import com.ixrarix.util.BiometricUtil
import com.ixrarix.util.DateFormatUtil
import com.ixrarix.util.MobileKeyUtil
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.ixrarix.util.toYn
import com.navercorp.nid.NaverIdLoginSDK
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 웹뷰 인터페이스
 * JavascriptInterface 어노테이션이 붙은 메서드는 웹과 네이티브 간 통신으로 사용.
 */
class WebInterface(
    private val activity: FragmentActivity,
    private val webView: WebView
) {

    /**
     * Holds the exit confirmation while it is showing. While it is non-null, further exit requests
     * are ignored. The button callback sets it back to null.
     */
    private var dialog: CommonDialog? = null

    /**
     * Fetched once per WebInterface and shared by logEventGA, logEvent and setUserProperty.
     */
    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    @JavascriptInterface
    fun showToast(toast: String) {
        // Called by the page and also internally for debug-only messages. Toast display needs a
        // Looper thread.
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show()
    }

    // 기기정보 전달
    @JavascriptInterface
    fun deviceInfo() {
        AppLogger.info("## LH_WEB_INTERFACE DEVICE_INFO")

        val uuid = Utillity.getDevicesUUID(activity)
        val pushDeviceId = Utillity.getPushDeviceId()
        // Only BIOMETRIC_SUCCESS for weak authenticators counts as available. Any other status,
        // such as no enrolled biometrics or no hardware, yields false.
        val canBioMetric = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        var refreshTkn = Preferences.shared.getString("refreshToken")
        AppLogger.info("## LH_WEB_INTERFACE DEVICE_INFO : \n > REFRESH_TKN : ${maskToken(refreshTkn)}\n > SFMC_DEV_ID : $pushDeviceId\n > UUID : $uuid\n > CAN_BIO_METRIC : $canBioMetric\n > APP VERSION : 5.0.4")
        // The token is read and logged in masked form first. It is then blanked when autoLogin is
        // off, so the page receives '' instead. The stored value itself is kept.
        if (!Preferences.shared.getBoolean("autoLogin")) refreshTkn = ""
        // Values are gathered on the bridge thread and handed to evaluateDeviceInfo on the
        // WebView's thread, where evaluateJavascript must run.
        webView.post { evaluateDeviceInfo(uuid, pushDeviceId, refreshTkn, canBioMetric) }
    }


    /**
     * 리프레시 토큰 설정 (자동 로그인 상태시 refresh토큰 전달처리.)
     */
    @JavascriptInterface
    fun setLoginInfo(refreshTkn: String, autoLoginYn: String?) {
        AppLogger.info("## LH_WEB_INTERFACE SET_LOGIN_INFO AUTO_LOGIN_YN : $autoLoginYn")
        AppLogger.info("## LH_WEB_INTERFACE SET_LOGIN_INFO AUTO_LOGIN_YN REFRESH_TKN : ${maskToken(refreshTkn)}")
        // An empty token leaves any previously stored refreshToken in place. Any non-empty token
        // overwrites it.
        when (refreshTkn.length) {
            0 -> {
            }
            else -> {
                Preferences.shared.putString("refreshToken", refreshTkn)
            }
        }
        // autoLogin changes only when the page sends a non-empty flag, so null or "" keeps the
        // earlier setting. The string is converted to a boolean by toYn.
        if (!autoLoginYn.isNullOrEmpty()) Preferences.shared.putBoolean("autoLogin", autoLoginYn.toYn())
        // Marks the user as logged in whether or not a token was stored above.
        LoginUserInfo.shared.isLogin = true
        if (ServerConfig.isDebug()) {
            Toast.makeText(activity, "## LH_WEB_INTERFACE SET_LOGIN_INFO AUTO_LOGIN_YN : $autoLoginYn", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 어플 종료 버튼을 눌렀을 때 동작
     */
    @JavascriptInterface
    fun exit() {
        AppLogger.info("## IF REQ_EXIT")
        webView.post {
            // Runs on the UI thread, so the check and the assignments to dialog never race each
            // other. A second exit call while the dialog is open does nothing.
            if (dialog != null) return@post
            val message = activity.getString(R.string.exitAppMessage)
            dialog = CommonDialog(activity)
            dialog?.showTitledDialog("", message) { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // The positive button closes the activity. Any other button only dismisses
                        // the dialog.
                        activity.finish()
                    }
                    else -> Unit
                }
                // Cleared after any button so the next exit call can show a fresh dialog.
                dialog = null
            }
        }
    }

    /**
     * 생체인증 로그인 유무를 웹으로 전달
     */
    @JavascriptInterface
    fun getAppLoginInfo() {
        AppLogger.info("## LH_WEB_INTERFACE GET_LOGIN_INFO")
        // Read on the calling thread and sent through receiveAppLoginInfo with a single boolean.
        // This is the same page function that SNS results call with more arguments.
        val bioYn = Preferences.shared.getBoolean("bioLogin")
        webView.post {
            evaluateLoginInfo(bioYn)
        }
    }

    /**
     * 로그아웃 되었는지 알리기 위함
     */
    @JavascriptInterface
    fun logout() {
        AppLogger.info("## LH_WEB_INTERFACE LOGOUT")
        // Removes the three keys written by setLoginInfo and setBioLogin. Later calls to
        // deviceInfo, isBioLogin or sendBioAuthResult therefore no longer find the stored token.
        Preferences.shared.remove("bioLogin")
        Preferences.shared.remove("refreshToken")
        Preferences.shared.remove("autoLogin")
        LoginUserInfo.shared.isLogin = false
        // Cookie removal is asynchronous. Its callback logs whatever cookies remain for the base
        // URL once removal has finished.
        CookieManager.getInstance().removeAllCookies { logCookies(it) }

        if (ServerConfig.isDebug()) {
            showToast("## LH_WEB_INTERFACE LOGOUT")
        }
    }

    /**
     * 생체인증 요청 후 결과를 웹으로 전달
     */
    @JavascriptInterface
    fun requestBioAuth() {
        AppLogger.info("## LH_WEB_INTERFACE REQ_BIO_AUTH")
        val canBioMetric = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        if (ServerConfig.isDebug()) {
            showToast("## LH_WEB_INTERFACE REQ_BIO_AUTH : $canBioMetric")
        }
        // When biometrics are unavailable, the page is answered with false at once and no prompt
        // is shown.
        if (!canBioMetric) {
            sendBioAuthResult(false)
            return
        }
        // The prompt is shown from the UI thread.
        webView.post { requestBiometric() }
    }


    private fun requestBiometric() {
        // Both the success and the error callback end in sendBioAuthResult, differing only in the
        // boolean sent to the page.
        BiometricUtil(activity).requestBiometric(
            { onBiometricSuccess(it) },
            { code, message -> onBiometricError(code, message) }
        )
    }

    private fun onBiometricSuccess(result: BiometricPrompt.AuthenticationResult) {
        AppLogger.info("## WEB_INTERFACE 인증 성공")
        sendBioAuthResult(true)
    }

    private fun onBiometricError(code: Int?, message: CharSequence?) {
        AppLogger.info("## WEB_INTERFACE 생체인증 실패 ($code)")
        // The code and message are only logged. The page receives false for any reported error.
        sendBioAuthResult(false)
    }


    /**
     * 생체인증 결과를 웹으로 전달
     * @param success 인증 성공시 true
     */
    private fun sendBioAuthResult(success: Boolean) {
        // The current token is read and sent whether authentication succeeded or not.
        val refreshTkn = Preferences.shared.getString("refreshToken")
        webView.post {
            evaluateBioAuth(success, refreshTkn)
        }
    }

    private fun evaluateBioAuth(success: Boolean, refreshTkn: String) {
        // %b writes true or false and the token sits inside single quotes. For example, success
        // with token abc gives receiveBioAuth(true, 'abc').
        val command = String.format("receiveBioAuth(%b, '%s')", success, refreshTkn)

        webView.evaluateJavascript(command, null)
        // The log line masks the token, although the evaluated command carries it in full.
        AppLogger.info("## LH_WEB_INTERFACE REQ_BIO_AUTH : receiveBioAuth($success, '${maskToken(refreshTkn)}')")
        if (ServerConfig.isDebug()) {
            showToast("## LH_WEB_INTERFACE REQ_BIO_AUTH : $command")
        }
    }

    /**
     * 모바일 키 발급 화면을 보여준다.
     * @param procId 모바일 키 발급에 필요한 프로세스 ID
     */
    @JavascriptInterface
    fun mobileKey(procId: String) {
        AppLogger.info("## IF MOBILE_KEY : $procId")
        // The page-supplied procId travels under the extra key MobileKeyUri for MobileKeyActivity
        // to read.
        Intent(activity, MobileKeyActivity::class.java).let {
            it.putExtra("MobileKeyUri", procId)
            activity.startActivity(it)
        }
    }

    /**
     * 모바일 키 등록 여부를 웹으로 전달
     */
    @JavascriptInterface
    fun hasMobileKey() {
        AppLogger.info("## IF HAS_MOBILE_KEY")
        // The status is built and evaluated on the UI thread and answered through
        // resultHasMobileKey.
        webView.post {
            evaluateMobileKeyStatus()
        }
    }

    /**
     * 생체인증 로그인 상태와 refreshToken을 웹으로 전달
     */
    @JavascriptInterface
    fun isBioLogin() {
        val bioYn = Preferences.shared.getBoolean("bioLogin")
        val refreshTkn = Preferences.shared.getString("refreshToken")
        AppLogger.info("## LH_WEB_INTERFACE IS_BIO_LOGIN BIO_YN : $bioYn")
        // The command is built on the calling thread. Only its evaluation is posted to the
        // WebView's thread.
        val command = "receiveIsBioLogin($bioYn, '$refreshTkn')"
        webView.post { evaluateJs(command) }

        if (ServerConfig.isDebug()) {
            Toast.makeText(activity, "IS_BIO_LOGIN - $command", Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun setBioLogin(refreshTkn: String, bioYn: String) {
        AppLogger.info("## LH_WEB_INTERFACE SET_BIO_LOGIN BIO_YN : $bioYn")
        AppLogger.info("## LH_WEB_INTERFACE SET_BIO_LOGIN refreshTkn : ${maskToken(refreshTkn)}")
        // toYn converts the page's flag. When enabled, the token is stored; when disabled,
        // refreshToken is removed, which also empties what deviceInfo and requestBioAuth send
        // afterwards.
        Preferences.shared.putBoolean("bioLogin", bioYn.toYn())
        if (bioYn.toYn()) Preferences.shared.putString("refreshToken", refreshTkn) else Preferences.shared.remove("refreshToken")
        if (ServerConfig.isDebug()) {
            showToast("## LH_WEB_INTERFACE SET_BIO_LOGIN : $bioYn")
        }
    }


    /**
     *  SNS 로그인 시작
     * @param snsDvCd N 은 네이버 K 는 카카오 G 는 구글
     */
    @JavascriptInterface
    fun reqSnsLogin(snsDvCd: String) {
        // Only "N", "K" and "G" start a login. Any other code is ignored and the page gets no
        // reply.
        when (snsDvCd) {
            "N" -> {
                val naverLogin = NaverLogin(activity)
                AppLogger.info("## binding.devBtnNaverLogin.setOnClickListener")
                // Success and error are passed as function references, and both routes end in
                // sendAuthResult.
                naverLogin.login(activity, ::onNaverLoginSuccess, ::onNaverLoginError)
            }
            "K" -> {
                val kakaoLogin = KakaoLogin(activity)
                kakaoLogin.login(activity, ::onKakaoLoginSuccess, ::onKakaoLoginError)
            }
            "G" -> {
                // GoogleOAuth is created and its sign-in requested inside a coroutine launched in
                // GlobalScope.
                GlobalScope.launch {
                    val googleOAuth = GoogleOAuth(activity)
                    googleOAuth.requestSignIn(
                        ::forwardAuthResult,
                        { exception ->
                            AppLogger.debug("## GoogleOauth err : $exception")
                            // The page receives receiveAppLoginInfo(false) for every Google error
                            // before the error kind is examined.
                            sendAuthResult(null)
                            // A user cancellation is only logged. Any other exception additionally
                            // shows a dialog offering to add an account.
                            if (exception is GetCredentialCancellationException) {
                                AppLogger.debug("## GoogleOauth 사용자 취소")
                            } else {
                                AppLogger.debug("## GoogleOauth 구글 계정 디바이스에 미등록 상태")
                                // The callback may arrive off the UI thread, so the dialog is
                                // built inside post.
                                webView.post {
                                    val title = activity.getString(R.string.googleAccountTitle)
                                    val message = activity.getString(R.string.googleAccountMessage)
                                    CommonDialog(activity).showTitledDialog(title, message) { _, which ->
                                        when (which) {
                                            DialogInterface.BUTTON_POSITIVE -> {
                                                // The positive button opens the system add-account
                                                // screen. Other buttons only close the dialog.
                                                activity.startActivity(Intent(Settings.ACTION_ADD_ACCOUNT))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    private fun onNaverLoginSuccess(snsUserInfo: SnsUserInfo) {
        sendAuthResult(snsUserInfo)
    }

    private fun onNaverLoginError(naver: String?) {
        // Details come from NaverIdLoginSDK's last error, not from the callback's argument.
        AppLogger.debug("## NAVER err : ${NaverIdLoginSDK.getLastErrorCode().code} - ${NaverIdLoginSDK.getLastErrorDescription()}")
        sendAuthResult(null)
    }

    private fun onKakaoLoginSuccess(snsUserInfo: SnsUserInfo) {
        sendAuthResult(snsUserInfo)
    }

    private fun onKakaoLoginError(kakao: String?) {
        AppLogger.debug("## KakaoOauth err : $kakao")
        sendAuthResult(null)
    }

    /**
     *  SNS 로그인 결과 전달
     */
    private fun sendAuthResult(snsUserInfo: SnsUserInfo?) {
        AppLogger.info("## SEND_AUTH_RESULT : $snsUserInfo")
        // Naver, Kakao and Google results all funnel through here and are evaluated on the
        // WebView's thread.
        webView.post { evaluateAppLoginInfo(snsUserInfo) }
    }

    private fun evaluateAppLoginInfo(snsUserInfo: SnsUserInfo?) {
        if (snsUserInfo != null) {
            // Each field goes through escapeJs so quotes or line breaks cannot end the JavaScript
            // string literal. For example, O'Neil becomes O\'Neil.
            val authKey = escapeJs(snsUserInfo.authKey)
            val sns = escapeJs(snsUserInfo.sns)
            val email = escapeJs(snsUserInfo.email)
            val mobile = escapeJs(snsUserInfo.mobile)
            val birthday = escapeJs(snsUserInfo.birthday)
            val firstName = escapeJs(snsUserInfo.firstName)
            val lastName = escapeJs(snsUserInfo.lastName)
            val fullName = escapeJs(snsUserInfo.fullName)
            // After true come eight quoted strings in a fixed order: authKey, sns, email, mobile,
            // birthday, firstName, lastName, fullName.
            val command = "receiveAppLoginInfo(true, '$authKey', '$sns', '$email', '$mobile', '$birthday', '$firstName', '$lastName', '$fullName')"
            webView.evaluateJavascript(command, null)
        } else {
            // Failure sends a single false with no other arguments.
            webView.evaluateJavascript("receiveAppLoginInfo(false)", null)
        }
    }


    /**
     * 설정 화면
     */
    @JavascriptInterface
    fun openSetting() {
        val intent = Intent(activity, SettingActivity::class.java)
        activity.startActivity(intent)
    }


    /**
     *  웹 언어 설정 값이 지원될 경우 웹/app 과 통일
     */

    @JavascriptInterface
    fun setLangCd(langCd: String) {
        AppLogger.info("## LH_WEB_INTERFACE SET_LANG_CD : $langCd")

        // An empty code changes nothing and sends no push update.
        if (langCd.isNotEmpty()) {
            // Listed codes pass through unchanged. Anything else, for example "fr", falls back to
            // "en".
            val language = when (langCd) {
                "ko", "en", "zh", "ja", "ru", "vi", "my" -> langCd
                else -> "en"
            }
            Utillity.setLanguage(activity, language)
            // Push info is re-sent with the new language only once pref_push_agree_init is true.
            // No agreement arguments are passed, so only identifiers and language are set on the
            // request.
            if (Preferences.shared.getBoolean("pref_push_agree_init")) {
                sendPushInfo()
            }
        }
    }

    @JavascriptInterface
    fun requestInAppReview() {
        AppLogger.info("## IF REQ_IN_APP_REVIEW")
        Utillity.requestAppReview(activity)
    }

    @JavascriptInterface
    fun saveCalendar(from: String, to: String, title: String, location: String) {
        AppLogger.info("## IF SAVE_CALENDAR : [$title] $from ~ $to ")
        // Both arguments are parsed with the pattern yyyyMMddHHmmss. stringToDate's result is
        // nullable, and the ?.time calls below pass its time in milliseconds.
        val startDateTime = DateFormatUtil.stringToDate(from, "yyyyMMddHHmmss")
        val endDateTime = DateFormatUtil.stringToDate(to, "yyyyMMddHHmmss")
        AppLogger.info("## IF SAVE_CALENDAR : [$title] $startDateTime ~ $endDateTime ")
        val intent = Intent(Intent.ACTION_EDIT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra(CalendarContract.Events.TITLE, title)

        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDateTime?.time)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDateTime?.time)
        // The event is flagged all-day even though the parsed values include hours and minutes.
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location)
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun moveToBrowser(url: String) {
        // Uri.parse takes the page's string as given, and the system picks the app that handles
        // ACTION_VIEW.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }


    /**
     * 구글 분석을 위해
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun logEventGA(name: String, contentId: String?) {
        AppLogger.info("logEventGA:$name")
        // Nothing is logged when contentId is null. Otherwise the string goes through parseBundle,
        // and any exception here is caught and printed.
        try {
            contentId?.let {
                analytics.logEvent(name, parseBundle(it))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 파베 분석 데이터 처리
     * 웹에서 보낸 오브젝트 -> JSONObject로 변환 -> Bundle로 변환 -> 파이어베이스로 전달
     */
    @JavascriptInterface
    fun logEvent(name: String, jsonParams: String) {
        AppLogger.info("logEvent:$name")
        // An empty jsonParams reaches Firebase as an empty Bundle, because parseBundle returns one
        // for empty input.
        analytics.logEvent(name, parseBundle(jsonParams))
    }

    @JavascriptInterface
    fun setUserProperty(name: String, value: String?) {
        AppLogger.info("setUserProperty:$name")
        // "user_id" is routed to setUserId. Every other name becomes a user property, and value is
        // passed unchanged, including null.
        if (name == "user_id") {
            analytics.setUserId(value)
        } else {
            analytics.setUserProperty(name, value)
        }
    }

    /**
     * 파베분석 오브젝트 전달시 번들로 변환하기 위한 용도.
     * 빈 값일 때 빈 번들 반환
     */

    private fun parseBundle(data: String): Bundle {
        // Empty input returns an empty Bundle without attempting to parse.
        if (TextUtils.isEmpty(data)) return Bundle()
        val bundle = Bundle()
        try {
            //String to JSONObject
            val jsonObject = JSONObject(data)

            // get All KeySet
            val keySet = jsonObject.keys()
            val iterator = keySet.iterator()
            while (iterator.hasNext()) {
                //key
                val keyStr = iterator.next()
                //value
                val valueObj = jsonObject[keyStr]

                // Keys are handled by type: screen_class becomes a truncated string, items becomes
                // a Bundle array, value, tax and shipping become doubles, and every other value is
                // stored as its toString text.
                when {
                    "screen_class" == keyStr -> {
                        // 500자를 넘으면 잘라서 전달
                        val screenClass = valueObj as String
                        // A screen_class of 620 characters is cut to its first 500; one of 500 or
                        // fewer is kept whole.
                        bundle.putString(keyStr, if (screenClass.length > 500) screenClass.substring(0, 500) else screenClass)
                    }
                    "items" == keyStr -> {
                        // items is expected to be a JSONArray whose entries are JSONObjects, each
                        // converted to its own Bundle.
                        val jsonArray = valueObj as JSONArray
                        // Pre-filled with empty Bundles so the array has its final size. Each slot
                        // is then replaced by the converted item.
                        val arrBundle = Array(jsonArray.length()) { Bundle() }
                        for (i in 0 until arrBundle.size) {
                            val jObject = jsonArray.getJSONObject(i)

                            val itemBundle = Bundle()
                            val objKeys = jObject.keys()
                            while (objKeys.hasNext()) {
                                val objKey = objKeys.next()
                                val objValue = jObject[objKey]

                                // quantity, total_qty and index become Int, and price becomes
                                // Double; an empty string maps to 0 or 0.0. For example,
                                // {"quantity":"3","price":""} gives quantity 3 and price 0.0.
                                when (objKey) {
                                    "quantity", "total_qty", "index" -> itemBundle.putInt(objKey, if (objValue.toString() == "") 0 else objValue.toString().toInt())
                                    "price" -> itemBundle.putDouble(objKey, if (objValue.toString() == "") 0.0 else objValue.toString().toDouble())
                                    else -> itemBundle.putString(objKey, objValue.toString())
                                }
                            }
                            arrBundle[i] = itemBundle
                        }
                        bundle.putParcelableArray("items", arrBundle)
                    }
                    // The same empty-to-zero rule applies here. For example, "value":"12.5" is
                    // stored as 12.5 and "tax":"" as 0.0.
                    keyStr in arrayOf("value", "tax", "shipping") -> //Double
                        bundle.putDouble(keyStr, if (valueObj.toString() == "") 0.0 else valueObj.toString().toDouble())
                    else -> bundle.putString(keyStr, valueObj.toString())
                }
            }
        } catch (e: JSONException) {
            // Entries put before the failing key remain in the returned bundle.
            AppLogger.error("Failed to parse JSON, returning empty Bundle.", e)
        }
        return bundle
    }


    private fun logCookies(removed: Boolean?) {
        // Called after cookie removal, so it logs the cookie string that still exists for the base
        // URL.
        val cookies = CookieManager.getInstance().getCookie(ServerConfig.UrlHelper.baseUrl())
        AppLogger.info("## COOKIE INFO : $cookies")
    }


    private fun evaluateLoginInfo(bioYn: Boolean) {
        // The bare boolean form of receiveAppLoginInfo, distinct from the SNS result form.
        val command = "receiveAppLoginInfo($bioYn)"
        webView.evaluateJavascript(command, null)
        if (ServerConfig.isDebug()) {
            showToast("## LH_WEB_INTERFACE GET_LOGIN_INFO : $command")
        }
    }

    private fun evaluateDeviceInfo(uuid: String, pushDeviceId: String, refreshTkn: String, canBioMetric: Boolean) {
        // Arguments are ordered uuid, push ID, the fixed "5.0.4", token and the biometric flag. %b
        // writes a bare true or false.
        val command = String.format("receiveDeviceInfo('%s', '%s', '%s', '%s', %b)", uuid, pushDeviceId, "5.0.4", refreshTkn, canBioMetric)
        AppLogger.info("## RECEIVE DEVICE_INFO : receiveDeviceInfo('$uuid', '$pushDeviceId', '5.0.4', '${maskToken(refreshTkn)}', $canBioMetric)")

        webView.evaluateJavascript(command, null)
    }

    // 모바일 키 등록여부.
    private fun evaluateMobileKeyStatus() {
        // %s on a Boolean prints true or false unquoted, so the page receives a JavaScript boolean
        // followed by the quoted process ID.
        val mobileKeyYn = MobileKeyUtil.getInstance(activity).isAvailable()
        val procId = Preferences.shared.getString("mobileKeyProcessId")
        val command = String.format("resultHasMobileKey(%s, '%s')", mobileKeyYn, procId)
        AppLogger.info("## IF HAS_MOBILE_KEY : $command")
        webView.evaluateJavascript(command, null)
    }


    private fun evaluateJs(command: String) {
        // Used by isBioLogin, which has already built the full command.
        webView.evaluateJavascript(command, null)
    }


    private fun forwardAuthResult(snsInfo: SnsUserInfo) {
        // Target of the Google success callback, with the same effect as the Naver and Kakao
        // success handlers.
        sendAuthResult(snsInfo)
    }

    // 로그에 토큰 값이 남지 않도록 가린다
    private fun maskToken(token: String?): String = if (token.isNullOrEmpty()) "" else "****"

    // 자바스크립트 문자열 리터럴 안에 안전하게 넣기 위해 이스케이프한다
    private fun escapeJs(value: Any?): String = value.toString()
        .replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

    /**
     * 푸시 수신동의 정보를 서버로 전달.
     * mrktAgree, infAgree, tqttAgree : 수신동의 값.
     */
    private fun sendPushInfo(mrktAgree: Boolean? = null, infAgree: Boolean? = null, tqttAgree: Boolean? = null) {
        // Nothing is sent until a push device ID exists.
        val pushDeviceId = Utillity.getPushDeviceId()
        if (pushDeviceId.isEmpty()) return

        // The request is built with a fixed code string, the push device ID and the device UUID.
        val pushInfo = PushInfoReqData("LH120002", pushDeviceId, Utillity.getDevicesUUID(activity))
        // Each agreement field is set only when its argument is given. From setLangCd all three
        // are null.
        mrktAgree?.let { pushInfo.mrktAgmYn = mrktAgree.toYn() }
        infAgree?.let { pushInfo.infLnmAgmYn = infAgree.toYn() }
        tqttAgree?.let { pushInfo.tqttAgmYn = tqttAgree.toYn() }
        pushInfo.lnggCd = Utillity.getLanguage()

        AppLogger.info("## SETTING SET_PUSH_INF - $pushInfo")

        // The call is queued asynchronously, and its outcome is only logged by PushInfoCallback.
        ApiClient().postPushInfo(pushInfo).enqueue(PushInfoCallback())
    }

    /**
     * Responses with a non-success HTTP status are logged as ERROR. Network or conversion failures
     * go to onFailure with the throwable's message.
     */
    class PushInfoCallback : Callback<Any> {
        override fun onResponse(call: Call<Any>, response: Response<Any>) {
            if (response.isSuccessful) {
                AppLogger.info("## LH_SETTING API SET_PUSH_INFO : SUCCESS")
            } else {
                AppLogger.info("## LH_SETTING API SET_PUSH_INFO : ERROR ")
            }
        }

        override fun onFailure(call: Call<Any>, t: Throwable) {
            AppLogger.info("## LH_SETTING API SET_PUSH_INFO : FAILURE : ${t.message}")
        }
    }
}
