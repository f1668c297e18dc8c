// Stand-in for the Salesforce Marketing Cloud SDK notification helper: creates the SDK's default
// Android notification channel when it is missing.
package com.salesforce.marketingcloud.notifications

import android.app.NotificationChannel
import android.content.Context
import android.app.NotificationManager as AndroidNotificationManager

object NotificationManager {
    private const val DEFAULT_CHANNEL_ID = "com.salesforce.marketingcloud.DEFAULT_CHANNEL"
    private const val DEFAULT_CHANNEL_NAME = "Marketing"

    /** Creates the default channel if it does not exist yet and returns its id. */
    @JvmStatic
    fun createDefaultNotificationChannel(context: Context): String {
        val manager = context.getSystemService(AndroidNotificationManager::class.java)
        if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, AndroidNotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        return DEFAULT_CHANNEL_ID
    }
}
