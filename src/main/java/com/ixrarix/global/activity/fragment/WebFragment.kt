/*
 * Hosts the app's WebView. onCreateView inflates the binding, and onViewCreated wires keyboard
 * insets, back handling and WebView setup. It then observes the activity-scoped WebViewModel, so
 * any URL posted to urlLiveData is loaded here. Downloads started by the page are parked in the
 * pending fields, checked through TedPermission and then queued with DownloadManager. File-picker
 * results come back through fileChooserLauncher and are handed to FileChooserChromeClient. binding
 * is only valid between onCreateView and onDestroyView, and boundBinding throws outside that span.
 */
package com.ixrarix.global.activity.fragment

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.config.ServerConfig
import app.splash.CommonDialog
import databinding.WebFragmentBinding
import com.ixrarix.global.web.FileChooserChromeClient
import com.ixrarix.global.web.UrlLoadingWebViewClient
import com.ixrarix.global.web.WebInterface
import com.ixrarix.util.Utillity
import com.ixrarix.util.navigationBarHeight
import com.ixrarix.util.statusBarHeight
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import res.R
import viewmodel.WebViewModel
import logging.AppLogger
import java.io.File

class WebFragment: Fragment() {
    private var binding: WebFragmentBinding? = null
    private val viewModel: WebViewModel by activityViewModels()

    /**
     * Each new page download overwrites these pending values, and nothing clears them. A later
     * permission grant therefore always downloads the most recent request.
     */
    private var pendingDownloadUrl: String? = null
    private var pendingMimeType: String? = null
    private val boundBinding: WebFragmentBinding get() = binding!!
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment reaches the created state. It is public, so any code holding the fragment can
     * launch it.
     */
    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onFileChooserResult(result)
        }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = WebFragmentBinding.inflate(inflater, container, false)

        boundBinding.lhMainWv.setBackgroundColor(Color.TRANSPARENT)

        return boundBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // API 30+ adjusts for the keyboard through the insets listener below. Older versions rely
        // on the adjustResize soft-input mode instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boundBinding.root.setOnApplyWindowInsetsListener { v, insets ->
                this.onApplyWindowInsets(v, insets)
            }
        } else {
            requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }

        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed and
        // cannot touch a null binding.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            this@WebFragment.onBackPressed(this)
        }

        setupWebView()

        viewModel.urlLiveData.observe(viewLifecycleOwner) {
            // The posted URL must be non-null.
            onLiveUrl(it!!)
        }

    }

    private fun setupWebView() {
        AppLogger.log("## STATUS BAR HEIGHT : " + requireActivity().statusBarHeight());
        (boundBinding.lhMainWv.layoutParams as ViewGroup.MarginLayoutParams).let {
            it.topMargin = requireActivity().statusBarHeight();
            it.bottomMargin = requireActivity().navigationBarHeight();
        }

        with(boundBinding.lhMainWv.settings) {
            setSupportZoom(false)
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            domStorageEnabled = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // With multiple windows enabled, window.open and target=_blank requests go to the
            // chrome client rather than replacing the current page. textZoom 100 ignores the
            // system font scale.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            textZoom = 100

        }
        boundBinding.lhMainWv.webViewClient = UrlLoadingWebViewClient(this)
        boundBinding.lhMainWv.webChromeClient = FileChooserChromeClient(this)

        // Page scripts can reach WebInterface as window.lhInterface.
        boundBinding.lhMainWv.addJavascriptInterface(
            WebInterface(requireActivity(), boundBinding.lhMainWv), "lhInterface"
        )

        // The activity extras are only logged. The URL comes from the fragment arguments.
        val args = activity?.intent?.extras
        AppLogger.log("## WEB_FRAGMENT ARG : " + args)
        val popupUrl = arguments?.getString("popup_url")
        val url = arguments?.getString("url")

        val language = Utillity.getLanguage()

        boundBinding.lhMainWv.setDownloadListener(::onDownloadStart)


        // The order of preference is "url", then "popup_url", then the language home. For example,
        // with url empty, popup_url missing and language "en", the page loads the absolute form of
        // "/global/en".
        loadUrl(if (url.isNullOrEmpty()) popupUrl.let {
            if (it.isNullOrEmpty()) ServerConfig.UrlHelper.toAbsoluteUrl("/global/${language}")
            else it
        } else url)
    }

    private fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {

        // A detached fragment has no context for the permission dialog or DownloadManager, so the
        // request is dropped.
        if (context == null) {
            return
        }

        AppLogger.log("## FILE_DOWNLOAD url : " + url)
        AppLogger.log("## FILE_DOWNLOAD userAgent : " + userAgent)
        AppLogger.log("## FILE_DOWNLOAD contentDisposition : " + contentDisposition)
        AppLogger.log("## FILE_DOWNLOAD contentLength : " + contentLength)

        pendingDownloadUrl = url
        pendingMimeType = mimeType

        requestStoragePermission()


    }


    private fun loadUrl(url: String) {
        var url = url

        if (url.startsWith("http").not()) {

            url = ServerConfig.UrlHelper.toAbsoluteUrl(url)
        }

        AppLogger.log("## WEB_FRAGMET URL : " + url)
        AppLogger.log("## WEB_FRAGMET HEADER : " + createHeaders())

        boundBinding.lhMainWv.loadUrl(url, createHeaders())
    }

    /**
     * The keyboard inset includes the navigation bar area, which the WebView's bottom margin
     * already covers. For example, a 900px keyboard inset with a 48px navigation bar gives 852px
     * of padding. When the keyboard hides, the inset is 0 and the padding resets to 0. The insets
     * are returned unconsumed.
     */
    private fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var rootViewBottomPadding =
                insets.getInsets(WindowInsets.Type.ime()).bottom

            if (rootViewBottomPadding > 0) {
                rootViewBottomPadding -= requireActivity().navigationBarHeight()
            }

            boundBinding.root.setPadding(
                0,
                0, 0, rootViewBottomPadding
            )

        }
        return insets
    }

    private fun onBackPressed(callback: OnBackPressedCallback) {


        // getUrl() can be null, which becomes the string "null". That never matches the home
        // prefix, so it falls through to the history check.
        val url = boundBinding.lhMainWv.getUrl().toString()

        AppLogger.log("## 웹뷰 뒤로가기 이벤트 : " + url)


        // The order matters. On the home page the web app decides what back means. Otherwise
        // WebView history is used. Only when there is no history is the callback briefly disabled
        // and the press re-dispatched, so the activity's default handling runs. The callback is
        // then re-enabled so later presses return here.
        if (url.startsWith(ServerConfig.UrlConfig.homeUrl())) {
            boundBinding.lhMainWv.evaluateJavascript("window.handleAppGoBack()", null)
        } else if (boundBinding.lhMainWv.canGoBack()) {
            boundBinding.lhMainWv.goBack()
        } else {
            callback.isEnabled = false
            requireActivity().onBackPressedDispatcher.onBackPressed()
            callback.isEnabled = true
        }


    }

    private fun onLiveUrl(url: String) {
        loadUrl(url)
    }

    private fun createHeaders(): Map<String, String> {
        // Returns a new empty map on each call, so loadUrl sends no extra headers.
        return mutableMapOf()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onFileChooserResult(result: ActivityResult) {
        // 파일 선택 결과를 FileChooserChromeClient에 전달
        val chromeClient = boundBinding.lhMainWv.webChromeClient as FileChooserChromeClient
        chromeClient.handleFileChooserResult(result)
    }

    private fun requestStoragePermission() {
        val listener = object : PermissionListener {
            @SuppressLint("MissingPermission")
            override fun onPermissionGranted() {

                pendingDownloadUrl?.let {
                    downloadFile(it, pendingMimeType)
                }
            }

            override fun onPermissionDenied(deniedPermissions: List<String>) {

                val message = getString(R.string.permissionMessage)

                // The dialog is dismissed only when the positive button opens the app's settings
                // screen.
                CommonDialog(requireActivity()).showTitledDialog(
                    getString(R.string.titleNotice), message
                ) { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {

                        // 앱 설정 화면으로 이동
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        ).setData(
                            Uri.parse("package:" + requireActivity().packageName)
                        )

                        startActivity(intent)

                        dialog.dismiss()
                    }
                }
            }
        }

        // 권한 요청
        val permissionName: String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.READ_MEDIA_IMAGES
            else
                android.Manifest.permission.READ_EXTERNAL_STORAGE

        TedPermission.create().setPermissionListener(listener).setPermissions(permissionName).check()
    }

        fun downloadFile(downloadUrl: String, mimeType: String? = null) {
        AppLogger.log("## FILE DOWNLOAD - " + downloadUrl)
        val uri: Uri?
        val lastSegment: String
        val destFile: File
        // 다운로드 URL
        try {
            uri = downloadUrl.toUri()

            val request = DownloadManager.Request(uri)

            val parts = downloadUrl.substringBefore("?").split("/")
            lastSegment = parts.last()

            AppLogger.log("## FILE_DOWNLOAD fileName : " + lastSegment)

            val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/TravelApp/" + lastSegment).toString()
            destFile = File(downloadPath)

            if (!destFile.parentFile!!.exists()) {
                destFile.parentFile?.mkdirs()
            }
            // The extension lookup runs on the full URL, query included. For "report.pdf?x=1" it
            // sees "pdf?x=1", returns "", and the page-supplied MIME type is used instead.
            request.setMimeType(this.getMimeType(downloadUrl).ifEmpty { mimeType.orEmpty() })
            request.setDescription("Downloading File")
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            request.setTitle(lastSegment)

            request.setRequiresCharging(false)
            request.allowScanningByMediaScanner()

            // 알림 표시 설정: 다운로드 중 및 완료 시 표시
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // 다운로드될 파일 경로 설정
            request.setDestinationUri(destFile.toUri())

            val downloadManager =
                ContextCompat.getSystemService(requireContext(), DownloadManager::class.java)

            downloadManager?.enqueue(request)

        } catch (e: Exception) {
            CommonDialog(requireActivity()).showTitledDialog(
                getString(R.string.titleNotice),
                getString(R.string.downloadFailedMessage))
            { dialog, which ->
                this.dismissDialog(
                    dialog,
                    which
                )
            }
        }
    }

    /**
     * Matches only the text after the last dot, case-sensitively. For example, "photo.png" gives
     * "image/png", while "photo.PNG" or an unknown extension gives "".
     */
    private fun getMimeType(url: String): String {

        val parts = url.split(".")

        if (parts.isEmpty()) {
            return ""
        }

        return when (parts[parts.size - 1]) {
            "htm", "html" -> "text/html"

            "css" -> "text/css"

            "js" -> "application/x-javascript"


            "jpg", "jpe", "jpeg" -> "image/jpeg"

            "png" -> "image/png"

            "zip" -> "application/zip"

            "pdf" -> "application/pdf"

            "xml" -> "text/xml"

            "xsl" -> "text/xsl"

            "xls" -> "application/vnd.ms-excel"

            "doc" -> "application/msword"

            "txt" -> "text/plain"
            else -> ""
        }
    }

}
