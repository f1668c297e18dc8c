/*
 * Abstract base activity for the app's screens. On creation it locks the screen to portrait and
 * applies the language saved under "language" in Preferences to the resources. It also offers
 * helpers that subclasses call themselves: system-bar styling, immersive fullscreen, dialogs built
 * on CommonDialog, GA4 screen-view logging and preference reads. onCreate does not call
 * setBarTheme or adjustFullscreenWithStatusBar, so a subclass must invoke them.
 */
package com.ixrarix.global.activity

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import app.config.ServerConfig
import app.splash.CommonDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixrarix.global.config.Server
import com.ixrarix.util.Preferences
import logging.AppLogger
import res.R
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // 앱내 사용자 설정에 따른 언어 변경 로직
        val config = Configuration()
        config.setLocale(Locale(Preferences.shared.getString("language", "")))
        // This runs after super.onCreate but before a subclass's own onCreate body continues, so
        // layouts the subclass inflates afterwards resolve strings in the stored locale.
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    protected fun setBarTheme() {

        // On Server.DEV only the navigation bar colour changes, to black, and icon appearance is
        // left as it was. Every other server gets the themed colour, and both bars are set to
        // light appearance, which draws dark icons for light backgrounds.
        when (ServerConfig.getServer()) {
            Server.DEV -> {
                window.navigationBarColor = Color.BLACK
            }

            else -> {
                window.navigationBarColor = getColor(R.color.navigationBar)

                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
                    true
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars =
                    true
            }
        }

    }

    fun showAlert(msg: String) {

        CommonDialog(this).showMessageDialog(null, msg, null)

    }

    fun showAlert(msg: String, listener: DialogInterface.OnClickListener?) {

        CommonDialog(this).showMessageDialog(null, msg, listener)

    }

    fun showAlert(title: String, msg: String) {

        // Passes a null listener, so the dialog's button uses whatever default CommonDialog
        // applies.
        showAlert(title, msg, null)
    }

    fun showAlert(title: String, msg: String, listener: DialogInterface.OnClickListener?) {

        CommonDialog(this).showMessageDialog(title, msg, listener)
    }

    fun showConfirm(title: String, msg: String, listener: DialogInterface.OnClickListener?) {

        CommonDialog(this).showTitledDialog(title, msg, listener)
    }

    /**
     * topText and bottomText default to null, but listener has no default. Callers that skip the
     * button texts must therefore pass listener by name.
     */
    fun showVerticalConfirm(
        title: String,
        msg: String,
        topText: String? = null,
        bottomText: String? = null,
        listener: DialogInterface.OnClickListener?
    ) {

        CommonDialog(this).showDualButtonDialog(title, msg, topText, bottomText, listener)
    }

    /**
     * Hides both system bars and lets them reappear briefly on a swipe. On API 30+ the window also
     * stops fitting system windows, so content is drawn behind the bars. Older versions get the
     * same effect from the legacy visibility flags.
     */
    protected fun adjustFullscreenWithStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+)
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars() or WindowInsets.Type.navigationBars())
            }
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Android 10 이하 (API 29 이하)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_FULLSCREEN           // 상태바 숨김
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  // 네비게이션바 영역 겹침
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN       // 상태바 영역 겹침
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY       // 스와이프 시 일시적 표시
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE           // 레이아웃 안정화
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)        // 네비게이션 강제 숨김
        }

    }

    /**
     * javaClass resolves to the runtime subclass, so the screen-class parameter names the concrete
     * activity rather than BaseActivity.
     */
    fun ga4LogEvent(screenName: String) {
        AppLogger.log("## GA4 LOG_EVENT ACTIVITY : " + screenName + " - " + javaClass.simpleName)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)


        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,
                                   Bundle().apply {
                                       putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
                                       putString(
                                           FirebaseAnalytics.Param.SCREEN_CLASS,
                                           this@BaseActivity.javaClass.simpleName
                                       )
                                   })
    }


    fun getPrefString(key: String): String? {

        // No default is passed here, unlike the language lookup in onCreate.
        return Preferences.shared.getString(key)
    }
}
