// Stand-in for the Salesforce Marketing Cloud SDK push message manager: records whether push is
// enabled and posts incoming FCM messages as Android notifications using the configured options.
package com.salesforce.marketingcloud.messages.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationMessage
import java.util.concurrent.atomic.AtomicInteger

class PushMessageManager internal constructor(
    private val context: Context,
    private val options: NotificationCustomizationOptions,
) {
    @Volatile
    var isPushEnabled = false
        private set

    private val nextNotificationId = AtomicInteger()

    fun enablePush() {
        isPushEnabled = true
    }

    /** Builds a [NotificationMessage] from the message data ("title", "alert", "linkUrl") and posts it. */
    fun handleMessage(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val message = NotificationMessage(title = data["title"], alert = data["alert"], url = data["linkUrl"])
        val channelId = options.channelIdProvider.getNotificationChannelId(context, message)
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(options.smallIconResId)
            .setContentTitle(message.title)
            .setContentText(message.alert)
            .setContentIntent(options.launchIntentProvider.getNotificationPendingIntent(context, message))
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(nextNotificationId.incrementAndGet(), notification)
    }
}
