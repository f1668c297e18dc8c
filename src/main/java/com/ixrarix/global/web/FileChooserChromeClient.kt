/*
 * Routes a WebView's JavaScript alert and confirm dialogs into the app's own dialogs, opens pages'
 * new-window requests in a full-screen dialog with a second WebView, and serves file-input
 * requests with a camera-or-gallery picker. The file path runs in order: onShowFileChooser stores
 * the page's callback, checkCameraPermissionAndOpen asks for the camera permission, openChooser
 * and launchFileChooser start the picker through the fragment's launcher, and
 * handleFileChooserResult later turns the ActivityResult into URIs. Every outcome ends in
 * deliverFileChooserResult, which hands the stored callback its value once and then clears it.
 * cameraImageUri is shared between the launch and the result handling.
 */
package com.ixrarix.global.web

import androidx.activity.result.ActivityResult
import app.splash.CommonDialog
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.gun0912.tedpermission.PermissionListener
import com.ixrarix.global.activity.fragment.WebFragment
import logging.AppLogger
import com.gun0912.tedpermission.normal.TedPermission
import popup.PopupLayout
import res.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class FileChooserChromeClient : WebChromeClient {
    private lateinit var webFragment : WebFragment
    private lateinit var mContext : Context
    private lateinit var mActivity : FragmentActivity
    private var fileChooserIntent : Intent? = null

    /**
     * The no-argument constructor leaves the lateinit fields unset, so any override here that
     * reads webFragment, mContext or mActivity would throw UninitializedPropertyAccessException on
     * an instance built this way.
     */
    constructor()
    constructor(webFragment: WebFragment) : this() {
        this.webFragment = webFragment
        this.mActivity = webFragment.requireActivity()
        this.mContext = webFragment.requireContext()
    }

    private var cameraImageUri: Uri? = null
    private var filePathCallback : ValueCallback<Array<Uri>>? = null

    private var popupLayout: PopupLayout? = null

    /**
     * Returning true marks each console message as handled, so WebView does not log it itself.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return true
    }

    /**
     * Returning true tells WebView the app shows the alert; the page stays blocked until the
     * dialog's button confirms the JsResult.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        AppLogger.debug("## JAVASCRIPT COMMON_ALERT : $message")
        if(message != null) {
            val commonAlert = CommonDialog(webFragment.requireActivity())
            val title = mContext.getString(R.string.alertTitle)
            commonAlert.showMessageDialog(title, message, DialogInterface.OnClickListener { dialog, which ->
                result?.confirm()
            })
        }

        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        AppLogger.debug("## JAVASCRIPT COMMON_CONFIRM : $message")
        if(message != null) {
            val commonAlert = CommonDialog(webFragment.requireActivity())
            val title = mContext.getString(R.string.alertTitle)
            // Only the positive button confirms; any other button index cancels, so the page's
            // confirm() then returns false.
            commonAlert.showTitledDialog(title, message, DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    result?.confirm()
                } else {
                    result?.cancel()
                }
            })
        }

        return true
    }

    /**
     * Builds a new WebView inside a full-screen dialog and hands it back through resultMsg, so the
     * page's window.open target loads there instead of replacing the current page.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        AppLogger.debug("## REQUEST OPEN_POPUP")

        popupLayout = PopupLayout(mActivity)

        val popupWebView : WebView = popupLayout!!.webView()
        val webSettings = popupWebView.settings

        webSettings.javaScriptEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.safeBrowsingEnabled = false
        webSettings.domStorageEnabled = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webSettings.setDatabaseEnabled(true)

        // The chrome client set in this block is replaced further down by an anonymous subclass
        // that adds onCloseWindow.
        popupWebView.run {
            webViewClient = UrlLoadingWebViewClient(webFragment)
            webChromeClient = FileChooserChromeClient(webFragment)
            addJavascriptInterface(WebInterface(mActivity, this), "lhInterface")
        }

        val dialog = Dialog(mActivity, R.style.popupDialog)
        dialog.setContentView(popupLayout!!.root())

        val params = dialog.window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = params
        dialog.show()

        // Back steps through the popup's history first and closes the dialog only when no history
        // is left; only ACTION_DOWN is consumed, so one press moves back a single step.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if(popupWebView.canGoBack()) {
                        popupWebView.goBack()
                    } else {
                        dialog.dismiss()
                        popupWebView.destroy()
                        popupLayout = null
                    }
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        // When the popup page calls window.close(), WebView calls onCloseWindow, which tears down
        // the same dialog and WebView that the close button does.
        popupWebView.webChromeClient = object : FileChooserChromeClient(webFragment) {
            override fun onCloseWindow(window: WebView) {
                dialog.dismiss()
                window.destroy()
                popupLayout = null
            }
        }

        popupLayout!!.backButton().contentDescription  = mActivity.getString(R.string.backDescription)
        popupLayout!!.backButton().setOnClickListener {
            if (popupWebView.canGoBack()) {
                popupWebView.goBack()
            }
        }

        popupLayout!!.closeButton().contentDescription = mActivity.getString(R.string.closeDescription)
        popupLayout!!.closeButton().setOnClickListener {
            dialog.dismiss()
            popupWebView.destroy()
            popupLayout = null
        }

        // WebView places a WebViewTransport in resultMsg.obj; setting the new WebView on it and
        // sending the message is what links the new window to the popup.
        val webViewTransport = resultMsg!!.obj as WebView.WebViewTransport
        webViewTransport.webView = popupWebView
        resultMsg.sendToTarget()

        return true
    }

    /**
     * Returning true promises WebView the callback will be invoked later; the intent from
     * fileChooserParams is null when the params are null, and openChooser then cancels instead of
     * launching.
     */
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<out Uri?>?>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        this.filePathCallback = filePathCallback as ValueCallback<Array<Uri>>?
        fileChooserIntent = fileChooserParams?.createIntent()
        checkCameraPermissionAndOpen()

        return true
    }

    private fun cancelFileChooser() {
        deliverFileChooserResult(null)
    }

    /**
     * createTempFile adds random characters between the prefix and ".jpg", so two captures in the
     * same second still get distinct files; if getExternalFilesDir returns null, the default temp
     * directory is used.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("IMG_${timeStamp}_", ".jpg", storageDir)
    }

    /**
     * The chooser is built here from a gallery pick plus a camera capture; fileChooserIntent only
     * decides in openChooser whether this runs, and its content is not used.
     */
    private fun launchFileChooser() {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val imageFile = createImageFile()
        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws IllegalArgumentException; the camera app writes the full-size photo
        // to this URI.
        cameraImageUri = FileProvider.getUriForFile(mActivity, "com.ixrarix.global.fileprovider", imageFile)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)

        val galleryIntent = Intent(Intent.ACTION_PICK).apply {
            setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image")
        }

        // The gallery intent is the main choice and the camera capture is added as an extra
        // initial entry, so both show in one chooser.
        val chooserIntent = Intent.createChooser(galleryIntent, "").apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
        }

        webFragment.fileChooserLauncher.launch(chooserIntent)
    }

    /* 콜백을 전달하고 진행 중인 콜백 요청을 재설정합니다.
    * - ValueCallback 은 한번만 사용해아함. filePathCallback 이 Null 이면 ValueCallback 이 이미 전달되었거나 요청이 취소된 경우
    * */
    private fun deliverFileChooserResult(result: Array<Uri>?) {
        if (filePathCallback != null) {
            filePathCallback!!.onReceiveValue(result)
        }

        filePathCallback = null
    }

    /**
     * Public so the flow can be resumed outside the permission callback; with no intent stored, it
     * cancels, giving the page a null result.
     */
    fun openChooser() {
        AppLogger.debug("## FILE CHOOSER OPEN")
        if (fileChooserIntent == null ) {
            cancelFileChooser()
        } else {
            launchFileChooser()
        }
    }

    private fun checkCameraPermissionAndOpen() {
        val permissionCallback = object : PermissionListener {
            override fun onPermissionGranted() {
                AppLogger.debug("권한있음. 갤러리 열기")
                openChooser()
            }

            // Cancelling first releases the page's pending callback before the dialog shows, so
            // the page can request a file again later.
            override fun onPermissionDenied(deniedList: List<String?>) {
                AppLogger.debug("권한없음. 권한요청")
                cancelFileChooser()
                val message = mActivity.getString(R.string.permissionDeniedMessage)
                val commonAlert = CommonDialog(mActivity)
                val title = mActivity.getString(R.string.alertTitle)
                commonAlert.showTitledDialog(title, message, DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.parse("package:${mActivity.packageName}")
                        }
                        mActivity.startActivity(intent)
                        dialog.dismiss()
                    }
                })
            }
        }

        // Only CAMERA is requested; the gallery branch needs no permission of its own here.
        TedPermission.create().setPermissionListener(permissionCallback).setPermissions(Manifest.permission.CAMERA).check()
    }

    fun handleFileChooserResult(result: ActivityResult) {
        AppLogger.debug("## FILE_CHOOSER_RESULT : $result")
        // A gallery pick returns the chosen URI in the result intent's data, while a camera
        // capture with EXTRA_OUTPUT usually returns no data, so a null here with RESULT_OK points
        // to the stored camera URI.
        val selectFile: Uri? = result.data?.data

        if(result.resultCode == Activity.RESULT_OK) {
            if(selectFile != null) {
                AppLogger.debug("## FILE_CHOOSER_RESULT selectFile : ${arrayOf(selectFile)}")
                deliverFileChooserResult(arrayOf(selectFile))
            } else if(cameraImageUri != null) {
                AppLogger.debug("## FILE_CHOOSER_RESULT selectFile : $cameraImageUri")
                val cameraUri = arrayOf(cameraImageUri!!)
                deliverFileChooserResult(cameraUri)
                // Clearing the camera URI after delivery means a later result without data is not
                // answered with the same photo again.
                cameraImageUri = null
            }
        } else {
            // Any non-OK result, such as the user backing out of the chooser, is delivered as
            // null, which WebView treats as a cancelled selection.
            cancelFileChooser()
        }
    }
}
