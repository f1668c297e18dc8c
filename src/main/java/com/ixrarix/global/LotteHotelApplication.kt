package com.ixrarix.global

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.webkit.WebView
import com.ixrarix.global.activity.SplashActivity
import com.ixrarix.util.LogAdapter
import com.ixrarix.util.Preferences
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import app.config.ServerConfig
import logging.AppLogger
import res.R
import java.util.Random

/**
 * 애플리케이션 진입점 및 Salesforce Marketing Cloud SDK 설정.
 *
 * 전체 액티비티에서 사용되는 전역 설정을 초기화합니다.
 *
 * ## SFMC(Salesforce Marketing Cloud) 초기화
 * - [MarketingCloudConfig]에 [ServerConfig.AppKeys]의 앱 ID, 액세스 토큰, 발신자 ID, MID와
 *   서버 URL을 설정
 * - [NotificationCustomizationOptions]로 알림 아이콘, PendingIntent, 알림 채널 설정
 *
 * ## WebView 설정
 * - [WebView.setWebContentsDebuggingEnabled]를 [ServerConfig.isDebugMode] 기반으로 설정
 *
 * ## 로깅
 * - [LogAdapter]를 [AppLogger]에 등록
 */
internal class LotteHotelApplication :
    Application() {
    /** 애플리케이션 시작 시 전역 초기화를 수행한다. */
    override fun onCreate() {
        // Logging is registered below, so this line is logged before LogAdapter is added.
        super.onCreate()

        AppLogger.debug("## LotteHotelApplication CREATED")

        // Created before configureSfmc, whose init callback reads Preferences.shared to decide
        // whether the device id still needs storing.
        Preferences(this)

        // WebView 원격 디버깅: 디버그 모드일 때만 활성화
        WebView.setWebContentsDebuggingEnabled(ServerConfig.isDebugMode)

        // 로그 출력을 위해 LogAdapter 등록
        AppLogger.addLogAdapter(LogAdapter())

        configureSfmc()
    }

    /** Salesforce Marketing Cloud SDK를 초기화하고 푸시 알림을 설정합니다. */
    private fun configureSfmc() {
        // -------------------------------------------------------------
        // SETUP & INITIALIZATION
        // -------------------------------------------------------------

        // STEP 1 - Create the ModuleConfig
        // START - moduleConfig
        val moduleConfig =
            SFMCSdkModuleConfig.Builder().apply {

                // START - pushModuleConfig
                val pushConfig =
                    MarketingCloudConfig.builder().apply {
                        AppLogger.debug("## INIT SFMC_CONFIG BUILDER")
                        setApplicationId(ServerConfig.AppKeys.appId)
                        setAccessToken(ServerConfig.AppKeys.appSecret)
                        setSenderId(ServerConfig.AppKeys.senderId) // Firebase Cloud Messaging Sender Id
                        setMarketingCloudServerUrl("https://YOUR_TENANT_SUBDOMAIN.device.marketingcloudapis.com/") // Marketing Cloud SDK endpoints
                        setMid(ServerConfig.AppKeys.projectId)
                        // Both callbacks receive the incoming message, so the click intent and the
                        // channel are worked out per notification rather than once at startup.
                        setNotificationCustomizationOptions(
                            NotificationCustomizationOptions.create(
                                R.drawable.ic_notification, // Drawable notification icon identifier
                                { context, notificationMessage ->
                                    // Intent provider Callback
                                    buildNotificationIntent(context, notificationMessage)
                                },
                                { context, notificationMessage ->
                                    // Notification channel provider callback
                                    getNotificationChannelId(context, notificationMessage)
                                },
                            ),
                        )
                    }.build(this@LotteHotelApplication)
                // END - pushModuleConfig

                pushModuleConfig = pushConfig
            }.build()
        // END - moduleConfig

        // STEP 2 - Initialize the SDK
        SFMCSdk.configure(this, moduleConfig) { initStatus ->
            // 1: 초기화 성공, -1: 초기화 실패
            when (initStatus.status) {
                // Only 1 and -1 are handled; any other status falls through with nothing logged.
                InitializationStatus.SUCCESS -> {
                    AppLogger.info("## Marketing Cloud initialization successful.")
                    // The device id is captured once: after a non-empty value is stored, later
                    // launches skip this block.
                    if (Preferences.shared.getString("sfmcDeviceId").isEmpty()) {
                        val sfmcDeviceId =
                            try {
                                // Any exception becomes an empty string, which is never stored, so
                                // the read is tried again on the next successful init.
                                MarketingCloudSdk.getInstance()?.registrationManager?.deviceId.toString()
                            } catch (_: Exception) {
                                ""
                            }
                        AppLogger.info("## SFMC GET_DEVICE_ID : $sfmcDeviceId")
                        if (sfmcDeviceId.isNotEmpty()) {
                            Preferences.shared.putString("sfmcDeviceId", sfmcDeviceId)
                        }
                    }
                }

                InitializationStatus.FAILURE -> {
                    AppLogger.info("## Marketing Cloud initialization failed.  Exiting Learning App with exception.")
                }
            }
        }

        // STEP 3 - Load any sdk modules:
        SFMCSdk.requestSdk { sdk ->
            sdk.mp(PushReadyListener)
        }
    }
    // -------------------------------------------------------------
    // END SETUP & INITIALIZATION
    // -------------------------------------------------------------

    companion object {
        // ---------- Helper functions to get push icons, etc ------------
        /** 알림 클릭 시 실행할 PendingIntent를 생성합니다. 알림의 URL이 있으면 함께 전달합니다. */
        private fun buildNotificationIntent(
            context: Context,
            notificationMessage: NotificationMessage,
        ): PendingIntent {
            System.out.print("## SFMC INTENT_PROV : ${notificationMessage.url}")
            // A random request code gives each notification its own PendingIntent; with one shared
            // code, FLAG_UPDATE_CURRENT would overwrite the url extra of an earlier notification
            // still on screen.
            val requestCode = Random().nextInt()
            val url = notificationMessage.url
            val intent =
                Intent(context, SplashActivity::class.java).apply {
                    putExtra("SAMPLE_KEY", "SAMPLE_DATA")
                    // A null or empty url adds no "url" key, so the receiver sees no key rather
                    // than an empty value.
                    if (!url.isNullOrEmpty()) {
                        putExtra("url", url)
                    }
                }

            // Android 12 and later require a mutability flag; FLAG_IMMUTABLE fixes the extras at
            // creation.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Both branches return the SDK's default channel, so every message is posted on that one
         * channel whether or not it has a url.
         */
        private fun getNotificationChannelId(
            context: Context,
            notificationMessage: NotificationMessage,
        ): String {
            System.out.print("## SFMC URL_CHNL_ID_PROV : ${notificationMessage.url}")
            return if (TextUtils.isEmpty(notificationMessage.url)) {
                NotificationManager.createDefaultNotificationChannel(context)
            } else {
                NotificationManager.createDefaultNotificationChannel(context)
            }
        }
    }
}
