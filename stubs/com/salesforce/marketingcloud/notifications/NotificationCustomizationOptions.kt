// Stand-in for the Salesforce Marketing Cloud SDK notification options: the small icon and the
// per-message click intent and channel callbacks used when a push is posted.
package com.salesforce.marketingcloud.notifications

import android.app.PendingIntent
import android.content.Context

class NotificationCustomizationOptions private constructor(
    internal val smallIconResId: Int,
    internal val launchIntentProvider: NotificationLaunchIntentProvider,
    internal val channelIdProvider: NotificationChannelIdProvider,
) {
    fun interface NotificationLaunchIntentProvider {
        fun getNotificationPendingIntent(context: Context, message: NotificationMessage): PendingIntent
    }

    fun interface NotificationChannelIdProvider {
        fun getNotificationChannelId(context: Context, message: NotificationMessage): String
    }

    companion object {
        @JvmStatic
        fun create(
            smallIconResId: Int,
            launchIntentProvider: NotificationLaunchIntentProvider,
            channelIdProvider: NotificationChannelIdProvider,
        ) = NotificationCustomizationOptions(smallIconResId, launchIntentProvider, channelIdProvider)
    }
}
