/*
 * The splash screen shows its image, settles the UI language, clears WebView cookies and sends
 * campaign data from the launch link and the Play install referrer to Firebase Analytics. One
 * second later it asks the server for app info. If the installed version is below the required
 * one, it sends the user to the store. Otherwise routeByIntent reads the launch intent's scheme,
 * host and extras to choose how LHMainActivity is started. A failed request shows an alert that
 * ends the process, and the startActivity override finishes the splash after every launch.
 */
package com.ixrarix.global.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.text.TextUtils
import android.webkit.CookieManager

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.core.content.edit

import app.api.ApiClient
import app.config.ServerConfig
import app.ui.binding.ActivitySplashBinding
import logging.AppLogger
import res.R

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixrarix.global.model.AppInfoReqData
import com.ixrarix.global.model.AppInfoResData
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

import kotlin.system.exitProcess

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements InstallReferrerStateListener so the referrer client reports its connection result
 * back to this activity.
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity(), InstallReferrerStateListener {

    private lateinit var binding: ActivitySplashBinding
    private var startUrl: String? = null
    /**
     * Assigned only on the full startup path; the referrer callbacks that use it fire only after
     * startConnection on that same path.
     */
    private lateinit var referrerClient: InstallReferrerClient
    private val backPressCallback = BackPressCallback()

    /**
     * Enabled from construction, so Back does nothing while the splash waits for the app info
     * response.
     */
    private class BackPressCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // 스플래시에서는 무시
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // When the main screen is already running, the layout, analytics, referrer and version
        // check are all skipped, and binding is never inflated on this path.
        if (LHMainActivity.isActivityRunning()) {
            routeByIntent()
            return
        }

        ga4LogEvent("appSplash")

        referrerClient = InstallReferrerClient.newBuilder(this).build()
        // The connection is asynchronous; its result arrives later in
        // onInstallReferrerSetupFinished.
        referrerClient.startConnection(this)

        val data = intent.data
        // Opaque URIs such as mailto: have no parsable query, so only hierarchical ones are
        // logged; malformed percent escapes make URLDecoder throw, which is caught here.
        if (data != null && data.isHierarchical) {
            try {
                logCampaignEvent(data, "deeplink")
            } catch (e: UnsupportedEncodingException) {
                AppLogger.error("## DEEP LINK EXCEPTION : $e")
            } catch (e: IllegalArgumentException) {
                AppLogger.error("## DEEP LINK EXCEPTION : $e")
            }
        }

        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.ivSplash.contentDescription = getString(R.string.splashContentDescription)
        setupLanguage()
        registerBackPress()

        // Keeps the splash visible for at least one second before the request whose result decides
        // the next screen.
        Handler(Looper.getMainLooper()).postDelayed({
            requestAppInfo()
        }, 1000)

        // Runs before the delayed request fires, so that request starts after the cookie store has
        // been emptied.
        clearCookies()
    }

    /**
     * A saved language is reapplied; otherwise the device language is kept only if it is in the
     * supported list, so a device set to "fr" gets "en" and one set to "ja" keeps "ja".
     */
    private fun setupLanguage() {
        val currentLang = Utillity.getLanguage()
        if (TextUtils.isEmpty(currentLang)) {
            val lang = when (Locale.getDefault().language) {
                "ko", "en", "ja", "my", "ru", "vi", "zh" -> Locale.getDefault().language
                else -> "en"
            }
            Utillity.setLanguage(this, lang)
            AppLogger.info("## SPLASH_LANGUAGE langCd is empty : ${Locale.getDefault().language}")
        } else {
            Utillity.setLanguage(this, currentLang)
            AppLogger.info("## SPLASH_LANGUAGE SET : $currentLang")
        }
    }

    private fun registerBackPress() {
        onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    private fun requestAppInfo() {
        // The request carries two fixed values plus the language read from Preferences.
        val data = AppInfoReqData(
            "LH120002",
            "A",
            Preferences.shared.getString("language")
        )

        AppLogger.info("## SPLASH 5.CHECK_APP_INFO")

        ApiClient().fetchAppInfo(data).enqueue(object : Callback<AppInfoResData> {
            override fun onResponse(call: Call<AppInfoResData>, response: Response<AppInfoResData>) {
                if (response.isSuccessful) {
                    AppLogger.info("## SPLASH CHECK_APP_INFO : SUCCESS")
                    val appInfo = response.body()?.data
                    AppLogger.info("## SPLASH CHECK_APP_INFO : appInfo : $appInfo")
                    // A successful response without data skips the version check and routes
                    // directly, while an HTTP error or transport failure shows an alert whose
                    // button exits the process.
                    if (appInfo != null) {
                        checkAppVersion(appInfo)
                    } else {
                        routeByIntent()
                    }
                } else {
                    AppLogger.info("## SPLASH CHECK_APP_INFO : ERROR ")
                    showAlert(getString(R.string.alertTitle), getString(R.string.appInfoErrorMessage)) { _, _ ->
                        exitApp()
                    }
                }
            }

            override fun onFailure(call: Call<AppInfoResData>, t: Throwable) {
                AppLogger.info("## SPLASH CHECK_APP_INFO : FAILURE : ${t.message}")
                showAlert(getString(R.string.alertTitle), getString(R.string.appInfoErrorMessage)) { _, _ ->
                    exitApp()
                }
            }
        })
    }

    /**
     * Only reqAppVer can force an update; lastAppVer is parsed and logged but decides nothing.
     * Example: current [5,0,4] against required "5.1" gives [5,1]; at index 1, 0 < 1, so the
     * update alert is shown.
     */
    private fun checkAppVersion(appInfo: AppInfoResData.AppInfo) {
        AppLogger.info("## SPLASH CHECK_APP_INFO : appInfoResult")

        // Versions are compared part by part, as numbers; a missing or non-numeric part counts as 0
        val currentVer = versionParts("5.0.4")
        val updAppVer = appInfo.reqAppVer?.let(::versionParts)
        val lastAppVer = appInfo.lastAppVer?.let(::versionParts)

        AppLogger.info("## SPLASH CHECK_APP_INFO currentVer : $currentVer")
        AppLogger.info("## SPLASH CHECK_APP_INFO updAppVer : $updAppVer")
        AppLogger.info("## SPLASH CHECK_APP_INFO lastAppVer : $lastAppVer")

        if (updAppVer != null && isOlderVersion(currentVer, updAppVer)) {
            val title = getString(R.string.alertTitle)
            val message = getString(R.string.updateRequiredMessage)
            showAlert(title, message) { _, _ ->
                openMarketUpdate()
            }
        } else {
            routeByIntent()
        }
    }

    /**
     * Example: "5.a.1" becomes [5,0,1].
     */
    private fun versionParts(version: String): List<Int> = version.split(".").map { it.toIntOrNull() ?: 0 }

    /**
     * The shorter list is padded with zeros, so "5.0" and "5.0.0" compare equal and return false.
     * The first differing part decides the result.
     */
    private fun isOlderVersion(current: List<Int>, required: List<Int>): Boolean {
        for (i in 0 until maxOf(current.size, required.size)) {
            val c = current.getOrElse(i) { 0 }
            val r = required.getOrElse(i) { 0 }
            if (c != r) return c < r
        }
        return false
    }

    /**
     * The process ends after the store intent is sent, whether or not a store app could open it.
     */
    private fun openMarketUpdate() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (e: ActivityNotFoundException) {
            AppLogger.info("## 업데이트 마켓 이동 실패")
            exitApp()
        }
        exitApp()
    }

    private fun clearCookies() {
        // Sets an empty cookie for the server's base URL, then removes all cookies. The callback
        // logs whatever is still stored for that URL once removal completes.
        CookieManager.getInstance().setCookie(ServerConfig.UrlHelper.baseUrl(), "")
        CookieManager.getInstance().removeAllCookies { logCookieInfo(it) }
        CookieManager.getInstance().removeSessionCookies(null)
    }

    private fun logCookieInfo(value: Boolean?) {
        val cookies = CookieManager.getInstance().getCookie(ServerConfig.UrlHelper.baseUrl())
        AppLogger.info("## COOKIE INFO : $cookies")
    }

    // ───────────── 라우팅 로직 ─────────────

    private fun routeByIntent() {
        // Activity.getIntent is the intent that launched this screen; a null one falls back to the
        // default main launch.
        val intent = intent ?: run {
            AppLogger.info("SCHEME INTENT IS EMPTY -> DEFAULT")
            goToMain()
            return
        }

        val intentUri = intent.data
        val scheme = intentUri?.scheme
        val host = intentUri?.host
        val extras = intent.extras

        AppLogger.info(
            "initScheme() - intentUri : $intentUri" +
                    "\ninitScheme() - scheme : $scheme" +
                    "\ninitScheme() - host : $host" +
                    "\ninitScheme() - extras : ${extras?.keySet()}"
        )

        // A scheme can only match when intentUri is non-null, so the !! operators never receive
        // null.
        when (scheme) {
            "lhapp" -> handleLhSchemeRoute(intentUri!!, host)
            "http", "https" -> handleHttpSchemeRoute(intentUri!!, host)
            else -> handleFallbackIntentRoute(intent)
        }
    }

    private fun handleLhSchemeRoute(uri: Uri, host: String?) {
        when (host) {
            "mobilekey" -> {
                // The link's campaign parameter is forwarded as MobileKeyUri; when it is missing
                // or empty, the default main launch is used instead.
                val procId = uri.getQueryParameter("campaign")
                AppLogger.info(
                    "## SPLASH SCHEME MOBILEKEY --------\n" +
                            " > procId : $procId\n" +
                            " > confirmationId : ${uri.getQueryParameter("confirmationId")}"
                )
                if (!procId.isNullOrEmpty()) {
                    Intent(this, LHMainActivity::class.java).apply {
                        putExtra("MobileKeyUri", procId)
                        startActivity(this)
                    }
                    finish()
                } else {
                    AppLogger.info("SCHEME INTENT IS EMPTY -> DEFAULT")
                    goToMain()
                }
            }
            "sso_login" -> {
                // The splash is finished before the main screen starts, and the startActivity
                // override finishes it again afterwards.
                finish()
                Intent(this, LHMainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    uri.getQueryParameter("ssoTkn")?.let {
                        AppLogger.info("HOST_SSO_LOGIN ssoTkn :: $it")
                        putExtra("ssoTkn", it)
                    }
                    if (uri.getQueryParameter("ccoDlyMsg") != null) {
                        // The &quot; entity is turned back into a literal quote and the URI is
                        // re-parsed, so the forwarded ccoDlyMsg value contains real quote
                        // characters after percent-decoding.
                        val decodeMessage = Uri.parse(uri.toString().replace("&quot;", "\""))
                            .getQueryParameter("ccoDlyMsg")
                        AppLogger.info("HOST_SSO_LOGIN ccoDlyMsg :: $decodeMessage")
                        putExtra("ccoDlyMsg", decodeMessage)
                    }
                    putExtra("sso_login", "sso_login")
                    startActivity(this)
                }
            }
            "popupWebView" -> {
                val urlParam = uri.getQueryParameter("url") ?: ""
                finish()
                val url = when {
                    !urlParam.startsWith("http") -> ServerConfig.UrlHelper.toAbsoluteUrl(urlParam)
                    isServerUrl(urlParam) -> urlParam
                    else -> null
                }
                Intent(this, LHMainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    if (url != null) {
                        putExtra("popup_url", url)
                    } else {
                        AppLogger.info("## SPLASH POPUP URL NOT ON SERVER HOST")
                    }
                    startActivity(this)
                }
            }
            else -> {
                AppLogger.info("LH SCHEME DEFAULT")
                finish()
                Intent(this, LHMainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(this)
                }
            }
        }
    }

    /**
     * Requires an http or https scheme and a non-empty host equal to the base URL's host, ignoring
     * case.
     */
    private fun isServerUrl(url: String): Boolean {
        val target = Uri.parse(url)
        val baseHost = Uri.parse(ServerConfig.UrlHelper.baseUrl()).host
        val targetHost = target.host
        return (target.scheme == "http" || target.scheme == "https") &&
                !targetHost.isNullOrEmpty() &&
                targetHost.equals(baseHost, ignoreCase = true)
    }

    private fun handleHttpSchemeRoute(uri: Uri, host: String?) {
        // Web links on these hosts are treated as mobile-key links. Their processId is forwarded
        // even when absent, unlike the lhapp branch, which checks for an empty value.
        when (host) {
            "app.company.example",
            "www.company.example",
            "company.example",
            "links.company.example",
            "dl.mobileplatform.company.example" -> {
                AppLogger.info("HOST_MOBILE_KEY INTENT_URI :: $uri")
                val processId = uri.getQueryParameter("processId")
                Intent(this, LHMainActivity::class.java).apply {
                    putExtra("MobileKeyUri", processId)
                    startActivity(this)
                }
                finish()
            }
            else -> {
                AppLogger.info("SCHEME INTENT IS EMPTY -> DEFAULT")
                goToMain()
            }
        }
    }

    /**
     * Launches without a matching scheme forward a non-empty "url" extra to the main screen;
     * anything else gets the default launch.
     */
    private fun handleFallbackIntentRoute(intent: Intent) {
        if (intent.extras != null) {
            val externalUrl = intent.extras?.getString("url")
            if (!TextUtils.isEmpty(externalUrl)) {
                Intent(this, LHMainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    putExtra("url", externalUrl)
                    startActivity(this)
                }
                return
            }
        }
        AppLogger.info("SCHEME INTENT IS EMPTY -> DEFAULT")
        goToMain()
    }

    private fun goToMain() {
        Intent(this, LHMainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            putExtra("url", startUrl)
            AppLogger.info("## SPLASH TO_MAIN $extras")
            startActivity(this)
        }
    }

    /**
     * Every launch from this activity also finishes it, so the splash never stays in the back
     * stack, and this also holds for the store intent.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        finish()
    }

    private fun exitApp() {
        // exitProcess(0) ends the whole process, not only this activity.
        finish()
        exitProcess(0)
    }

    // ───────────── Referrer 콜백 ─────────────

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // Only an OK result reads the referrer; any other code just closes the connection.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                if (!checkFirstRun()) {
                    handleInstallReferrer()
                }
            } catch (e: RemoteException) {
                AppLogger.error("## GA4 RemoteException : $e")
            } finally {
                referrerClient.endConnection()
            }
        } else {
            referrerClient.endConnection()
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // no-op
    }

    /**
     * Returns false on the first call and stores true, so the install referrer is logged once,
     * until app data is cleared. A stored true means a run has already happened.
     */
    private fun checkFirstRun(): Boolean {
        val prefs = getSharedPreferences("PREF_ISFIRST", MODE_PRIVATE)
        val isFirst = prefs.getBoolean("PREF_ISFIRST", false)
        if (!isFirst) {
            prefs.edit {
                putBoolean("PREF_ISFIRST", true)
            }
        }
        return isFirst
    }

    private fun handleInstallReferrer() {
        // The Play referrer is a bare query string such as "utm_source=a&utm_medium=b";
        // logCampaignEvent treats a string without "://" as the query itself.
        val installReferrer = referrerClient.installReferrer.installReferrer
        try {
            val uri = Uri.parse(installReferrer)
            logCampaignEvent(uri, "install")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        referrerClient.endConnection()
    }

    private fun logCampaignEvent(uri: Uri, eventType: String) {
        val uriString: String = uri.toString()
        // The bundle holds a marker for the event kind plus any UTM fields parsed below.
        val bundle = Bundle().apply {
            if (eventType == "install") {
                putString("install", "캠패인>앱설치")
            }
            if (eventType == "deeplink") {
                putString("deeplink", "캠패인>딥링크")
            }
        }

        // A full URI contributes only its query; a bare referrer string is parsed as a query itself
        val query = if (uriString.contains("://")) uri.encodedQuery.orEmpty() else uriString
        // A split with limit 0 keeps empty pieces, so trailing empty ones from an ending "&" are
        // dropped here.
        val params = Regex("&").split(query, 0).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Each piece matches if it contains the key anywhere, and the first matching branch wins.
        // A piece without "=" gives index -1, so the whole piece is decoded. Example:
        // "utm_source=news&utm_medium=cpc%20ad" gives source=news and medium="cpc ad", and a
        // repeated key overwrites the earlier value.
        for (param in params) {
            val index = param.indexOf("=")
            if (param.contains("utm_source")) {
                bundle.putString("source", URLDecoder.decode(param.substring(index + 1), "UTF-8"))
            } else if (param.contains("utm_medium")) {
                bundle.putString("medium", URLDecoder.decode(param.substring(index + 1), "UTF-8"))
            } else if (param.contains("utm_term")) {
                bundle.putString("term", URLDecoder.decode(param.substring(index + 1), "UTF-8"))
            } else if (param.contains("utm_content")) {
                bundle.putString("content", URLDecoder.decode(param.substring(index + 1), "UTF-8"))
            } else if (param.contains("utm_campaign")) {
                bundle.putString("campaign", URLDecoder.decode(param.substring(index + 1), "UTF-8"))
            }
        }

        // The same bundle is logged under two event names.
        FirebaseAnalytics.getInstance(this).apply {
            logEvent("campaign_details", bundle)
            logEvent("app_open", bundle)
        }
    }
}
