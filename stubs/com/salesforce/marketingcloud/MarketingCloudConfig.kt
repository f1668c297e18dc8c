// Stand-in for the Salesforce Marketing Cloud SDK push configuration: a builder that checks and
// keeps the app's MarketingCloud settings in memory.
package com.salesforce.marketingcloud

import android.content.Context
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

/**
 * builder() hands out a Builder whose chainable setters fill nullable fields; build copies them
 * into the immutable config, throwing IllegalStateException for a null or blank required string or
 * unset options, while senderId and mid may stay null.
 */
class MarketingCloudConfig private constructor(
    internal val applicationId: String,
    internal val accessToken: String,
    internal val senderId: String?,
    internal val marketingCloudServerUrl: String,
    internal val mid: String?,
    internal val notificationCustomizationOptions: NotificationCustomizationOptions,
) {
    class Builder internal constructor() {
        private var applicationId: String? = null
        private var accessToken: String? = null
        private var senderId: String? = null
        private var serverUrl: String? = null
        private var mid: String? = null
        private var options: NotificationCustomizationOptions? = null

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }

        fun setAccessToken(accessToken: String) = apply { this.accessToken = accessToken }

        fun setSenderId(senderId: String) = apply { this.senderId = senderId }

        fun setMarketingCloudServerUrl(url: String) = apply { serverUrl = url }

        fun setMid(mid: String) = apply { this.mid = mid }

        fun setNotificationCustomizationOptions(options: NotificationCustomizationOptions) =
            apply { this.options = options }

        /**
         * Fails when a required setting (application id, access token, server URL, notification
         * options) is missing. [context] is not needed by the stand-in.
         */
        fun build(context: Context): MarketingCloudConfig =
            MarketingCloudConfig(
                applicationId = requireSet(applicationId, "applicationId"),
                accessToken = requireSet(accessToken, "accessToken"),
                senderId = senderId,
                marketingCloudServerUrl = requireSet(serverUrl, "marketingCloudServerUrl"),
                mid = mid,
                notificationCustomizationOptions =
                    checkNotNull(options) { "notificationCustomizationOptions is not set" },
            )

        private fun requireSet(value: String?, name: String): String {
            check(!value.isNullOrBlank()) { "$name is not set" }
            return value
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
