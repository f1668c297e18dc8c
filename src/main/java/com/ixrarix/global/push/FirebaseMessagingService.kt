/*
 * Decides whether an incoming FCM message is forwarded to the SFMC push SDK, and stores refreshed
 * FCM tokens under the "token" preference. A message is forwarded only when the "marketing_push"
 * preference is on. When "etiquette_push" is also on, messages that arrive inside a quiet window
 * are dropped. That window comes from the stored start and end times, or is 21:00–08:00 when no
 * start time is stored. Forwarding runs sendToSdk, then SFMCSdk.requestSdk, then
 * handleMessageWithSdk, which hands the message over wrapped in a PushMessageReadyListener.
 */
package com.ixrarix.global.push

import com.google.firebase.messaging.RemoteMessage
import com.ixrarix.util.Preferences
import com.ixrarix.util.Utillity
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import logging.AppLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        AppLogger.debug("## From: ${remoteMessage.from}")
        AppLogger.debug("## Message data payload: ${remoteMessage.data}")
        AppLogger.debug("## remoteMessage data [linkUrl] : ${remoteMessage.data["linkUrl"].toString()}")

        // Formatting as HHmm and converting to Int gives hour*100+minute, so "0745" becomes 745
        // and "2130" becomes 2130; the window checks below compare these numbers.
        val sdf = SimpleDateFormat("HHmm", Locale(Utillity.getLanguage()))
        val currentTime = sdf.format(Date(System.currentTimeMillis()))
        val intCurrentTime = currentTime.toInt()

        // Stripping the colon turns a stored "21:00" into "2100", so it can be compared with
        // intCurrentTime after toInt.
        val etiquetteStartTime : String = Preferences.shared.getString("etiquette_push_agree_start_time").replace(":","")
        val etiquetteEndTime : String = Preferences.shared.getString("etiquette_push_agree_end_time").replace(":","")

        AppLogger.debug("## strCurrentTime: $currentTime / iCurrentTime : $intCurrentTime")
        AppLogger.debug("## etiquetteStartTime: $etiquetteStartTime / etiquetteEndTime : $etiquetteEndTime")

        AppLogger.debug("## PREF_PUSH_MKT: ${Preferences.shared.getBoolean("marketing_push")}")
        AppLogger.debug("## PREF_ETIQUETTE_PUSH_AGREE: ${Preferences.shared.getBoolean("etiquette_push")}")

        remoteMessage.notification?.let {
            AppLogger.debug("## Message Notification Body: ${it.body}")
        }

        // With marketing push off, the message is only logged and nothing is forwarded.
        if (Preferences.shared.getBoolean("marketing_push")) {
            AppLogger.debug("1. 푸시 동의 시 (마케팅(광고성) 푸시 알림)")

            // 에티켓 모드(21시~08시) 여부 확인
            if (Preferences.shared.getBoolean("etiquette_push")) {
                AppLogger.debug("1-1. 푸시 동의 && 에티켓 모드 On")

                if (etiquetteStartTime.isNotEmpty()) {
                    AppLogger.debug("1-1-1. 에티켓시간 값이 있는 경우")
                    // The window wraps midnight, so a time counts as quiet if it is at or after
                    // the start, or before the end. With start 2100 and end 800: 2230 and 745 are
                    // dropped, while 800 and 1200 are sent.
                    if ((etiquetteStartTime.toInt() <= intCurrentTime && intCurrentTime <= 2359)
                            || (0 <= intCurrentTime && intCurrentTime < etiquetteEndTime.toInt())
                    ) {
                        AppLogger.debug("1-1-1-1. 현재시간이 에티켓 시간 (21:00~08:00) 인 경우 - no event")
                    } else {
                        // 에티켓 시간에 해당하지 않는 경우, 푸시 메시지 전송
                        AppLogger.debug("1-1-1-2. 현재시간이 에티켓 시간에 해당이 안될 경우 - 푸시 send ★")
                        sendToSdk(remoteMessage)
                    }
                } else {
                    AppLogger.debug("1-1-2. 에티켓시간 값이 없는 경우")
                    // This is the same wrap-around test with 2100 and 800 fixed, for when no start
                    // time is stored.
                    if ((2100 <= intCurrentTime && intCurrentTime <= 2359) || (0 <= intCurrentTime && intCurrentTime < 800)) {
                        AppLogger.debug("1-1-2-1. 현재시간이 에티켓 시간 (21:00~08:00) 인 경우 - no event")
                    } else {
                        AppLogger.debug("1-1-2-2. 현재시간이 에티켓 시간에 해당이 안될 경우 - 푸시 send ★")
                        sendToSdk(remoteMessage)
                    }
                }
            }
            // 에티켓 모드 미사용
            else {
                AppLogger.debug("1-2. 푸시 동의 && 에티켓 모드 Off  - 푸시 send ★")
                sendToSdk(remoteMessage)
            }
        }
    }

    override fun onNewToken(token: String) {
        AppLogger.debug("Refreshed token: $token")
        // The token is only saved here; nothing in this class passes it to the push SDK.
        Preferences.shared.putString("token", token)
    }


    private fun sendToSdk(remoteMessage: RemoteMessage) {
        // handleMessageWithSdk runs in the callback that receives the SDK instance.
        SFMCSdk.requestSdk { sdk -> handleMessageWithSdk(remoteMessage, sdk) }
    }

    companion object {
        private fun handleMessageWithSdk(remoteMessage: RemoteMessage, sfmcSdk: SFMCSdk) {
            sfmcSdk.mp(PushMessageReadyListener(remoteMessage))
        }
    }
}
