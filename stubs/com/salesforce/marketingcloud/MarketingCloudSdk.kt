// Stand-in for the Salesforce Marketing Cloud push SDK: the push module created by SFMCSdk.configure,
// holding the registration (device id) and the push message manager.
package com.salesforce.marketingcloud

import android.content.Context
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.registration.RegistrationManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface

class MarketingCloudSdk internal constructor(context: Context, config: MarketingCloudConfig) : PushModuleInterface {
    val registrationManager = RegistrationManager()

    override val pushMessageManager = PushMessageManager(context, config.notificationCustomizationOptions)

    companion object {
        /** The push module of the configured SDK, or null before SFMCSdk.configure has succeeded. */
        @JvmStatic
        fun getInstance(): MarketingCloudSdk? = SFMCSdk.configured()?.pushModule
    }
}
