/*
 * Decides for each navigation in a WebView whether the page loads in place, is handed to another
 * app, or triggers an app command. shouldOverrideUrlLoading tests the URL against a fixed chain of
 * prefixes, suffixes and schemes; the first match acts and usually returns true, so the order of
 * the checks decides which handler wins when a URL fits several. Intent URLs go through
 * parseBrowsableIntent, and when no app can take an intent, store links for the target package are
 * opened instead. SSL errors are passed on or ignored according to a ServerConfig flag.
 */
package com.ixrarix.global.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.text.TextUtils
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixrarix.global.activity.PopupWebActivity
import com.ixrarix.global.activity.SettingActivity
import com.ixrarix.global.activity.fragment.WebFragment
import app.config.ServerConfig
import logging.AppLogger
import java.net.URISyntaxException

class UrlLoadingWebViewClient(webFragment: WebFragment) : WebViewClient() {
    private val context : Context

    private var webFragment: WebFragment

    init {
        this.webFragment = webFragment
        context = webFragment.requireContext()
    }

    /**
     * The base WebViewClient cancels the load on an SSL error; proceed() continues it, chosen only
     * by the ServerConfig flag.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (ServerConfig.isSslCheckDisabled()) {
            handler?.proceed()
        } else {
            super.onReceivedSslError(view, handler, error)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri: Uri? = request?.url
        val scheme: String? = uri?.scheme
        val host: String? = uri?.host
        // With a null request, uri is null and this yields the text "null", which fails every
        // later check except the final catch-all branch.
        val url = uri.toString()

        AppLogger.debug("## WEBVIEW_CLIENT URL : $uri")

        if (url.startsWith("https://maps.google.com/maps")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            webFragment.startActivity(intent)
            // Closing the window after handing the map link to another app lets a popup created by
            // FileChooserChromeClient dismiss itself through onCloseWindow.
            view?.evaluateJavascript("window.close();", null)
            return true
        }

        // The match is case-sensitive and on the whole URL, so "photo.jpg" is downloaded but
        // "photo.JPG" or "photo.jpg?w=1" is not.
        if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) {
            webFragment.downloadFile(url)
            return true
        }

        if (url.startsWith("intent://")) {
            AppLogger.debug("## KCB 본인 인증")
            // A URL that cannot be parsed is swallowed by returning true, so WebView does not try
            // to load it.
            val intent: Intent = try { parseBrowsableIntent(url) } catch (e: URISyntaxException) { return true }
            val intentPackage = intent.getPackage()

            // Only intents that name a package are handled here; those without one fall through to
            // the later intent checks.
            if (intentPackage != null) {
                try {
                    // getLaunchIntentForPackage returning null means the package has no launchable
                    // activity, so the user is sent to its store listing instead.
                    if (context.getPackageManager().getLaunchIntentForPackage(intentPackage) != null) {
                        view!!.getContext().startActivity(intent)
                    } else {
                        val marketIntent: Intent = Intent(Intent.ACTION_VIEW)
                        marketIntent.setData(Uri.parse("market://details?id=" + intentPackage))
                        AppLogger.debug(intentPackage)
                        view!!.getContext().startActivity(marketIntent)
                    }
                } catch (e: ActivityNotFoundException) {
                }
                return true;
            }
        }

        if (url.startsWith("market://")) {
            // The parsed intent is only used to log its package; the store app is opened with the
            // original URL.
            val intent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            val intentPackage = intent.getPackage()

            val marketIntent: Intent = Intent(Intent.ACTION_VIEW)
            marketIntent.setData(Uri.parse(url))
            AppLogger.info(intentPackage)
            try {
                view!!.getContext().startActivity(marketIntent)
            } catch (e: ActivityNotFoundException) {
            }
            return true
        }

        if (url.startsWith("intent://") || url.startsWith("intent:")) {
            val linkData: String
            val customUrlEndIndex = url.indexOf("#Intent;")

            if(customUrlEndIndex >= 0) {
                linkData = url.replace("intent://", "").replace("intent:", "")
                AppLogger.debug("## SNS customUrl : $url")
            } else {
                AppLogger.debug("## SNS customUrlEndIndex < 0")
                return false
            }

            try {
                webFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkData)))
                return true
            } catch (e: ActivityNotFoundException) {
                if (url.contains("kakaolink:")) {
                    val snsInstall = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.kakao.talk")
                    )
                    webFragment.startActivity(snsInstall)
                    return true
                } else if (url.contains("line:")) {
                    val snsInstall = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=jp.naver.line.android")
                    )
                    webFragment.startActivity(snsInstall)
                    return true
                }
            }
        }

        // For the lhapp scheme the host is the command name and query parameters carry its
        // arguments; unknown hosts do nothing and the navigation is still consumed.
        if (scheme == "lhapp") {
            host?.let {
                when(it) {
                    "goHistoryBack" -> {
                        if(view != null && view.canGoBack()) {
                            view.goBack()
                        }
                    }

                    "moveToBrowser" -> {
                        val target = uri!!.getQueryParameter("target")

                        // With target=MAIN the URL is loaded in this WebView; any other target
                        // opens it in an outside app, and a value not starting with "http" is made
                        // absolute first.
                        if(target == "MAIN") {
                            view?.loadUrl(ServerConfig.UrlHelper.toAbsoluteUrl(uri.getQueryParameter("url").orEmpty()))
                        } else {
                            val urlParam = uri.getQueryParameter("url")
                            val browserUrl = if (urlParam != null && !urlParam.startsWith("http")) {
                                ServerConfig.UrlHelper.toAbsoluteUrl(urlParam)
                            } else {
                                urlParam
                            }

                            AppLogger.debug("## MOVE_TO_BROWSER : $browserUrl")

                            webFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)))
                        }
                    }

                    "openSetting" -> {
                        webFragment.startActivity(Intent(context, SettingActivity::class.java))
                    }

                    "popupWebView" -> {
                        val url = uri!!.getQueryParameter("url")
                        val popupWebIntent = Intent(webFragment.requireContext(), PopupWebActivity::class.java).putExtra("popup_url", url)
                        webFragment.startActivity(popupWebIntent)
                    }
                }
            }
        } else if (scheme.equals("tel", ignoreCase = true)) {
            // ACTION_DIAL only fills the number into the dialer, so no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(uri.toString()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            webFragment.startActivity(intent)
        } else if (uri.toString().endsWith(".pdf")) {
            // PDF 링크에 대한 처리
            val pdfIntent = Intent(Intent.ACTION_VIEW, uri)
            webFragment.startActivity(pdfIntent)
        } else if (uri.toString().startsWith("mailto:") || uri.toString().startsWith("sms:")) {
            // 이메일 링크에 대한 처리
            val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
            webFragment.startActivity(emailIntent)
        } else if (uri.toString().startsWith("weixin:")) {
            try {
                webFragment.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                webFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mm")))
            }
        } else if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
            val loadUrl = ServerConfig.UrlHelper.toAbsoluteUrl(url)
            view?.loadUrl(loadUrl)
        } else if (scheme == "intent") {
            return startSchemeIntent(url)
        } else {
            // 그 외 스킴인 경우
            try {
                webFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
            }
        }

        return true
    }

    /**
     * Returns true when the intent or a store page was started, and false when parsing fails or no
     * app and no package name exist, leaving the URL to WebView.
     */
    private fun startSchemeIntent(url: String): Boolean {
        AppLogger.debug("## WEB startSchemeIntent : $url")

        try {
            val intent = parseBrowsableIntent(url)

            try {
                webFragment.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                val packageName = intent.getPackage()

                if(!TextUtils.isEmpty(packageName)) {
                    webFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))

                    return true
                }
            }
        } catch (e: URISyntaxException) {
            return false
        }

        return false
    }

    /**
     * Adding CATEGORY_BROWSABLE and clearing component and selector limits the parsed intent to
     * activities that accept links from a browser, rather than any component the URL names.
     */
    private fun parseBrowsableIntent(url: String): Intent {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }
}
