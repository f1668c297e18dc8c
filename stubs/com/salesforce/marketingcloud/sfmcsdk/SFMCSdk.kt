// Stand-in for the Salesforce Marketing Cloud SDK entry point: configure() creates the push module and
// keeps the SDK in a static; requestSdk() hands it out, queueing requests made before configure().
package com.salesforce.marketingcloud.sfmcsdk

import android.content.Context
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener

class SFMCSdk private constructor(internal val pushModule: MarketingCloudSdk) {

    /** Hands the push module to [listener]. */
    fun mp(listener: PushModuleReadyListener) {
        listener.ready(pushModule)
    }

    companion object {
        private val lock = Any()
        private var sdk: SFMCSdk? = null
        private val pending = mutableListOf<(SFMCSdk) -> Unit>()

        /**
         * Creates the SDK from [config] (replacing any earlier one), answers [onInit] with status 1,
         * then runs the queued [requestSdk] callbacks. Without a push module config it answers -1.
         */
        fun configure(context: Context, config: SFMCSdkModuleConfig, onInit: (InitializationStatus) -> Unit) {
            val pushConfig = config.pushModuleConfig
            if (pushConfig == null) {
                onInit(InitializationStatus(InitializationStatus.FAILURE))
                return
            }
            val configured = SFMCSdk(MarketingCloudSdk(context.applicationContext, pushConfig))
            val waiting = synchronized(lock) {
                sdk = configured
                pending.toList().also { pending.clear() }
            }
            onInit(InitializationStatus(InitializationStatus.SUCCESS))
            waiting.forEach { it(configured) }
        }

        /** Calls [callback] with the configured SDK now, or once [configure] has run. */
        fun requestSdk(callback: (SFMCSdk) -> Unit) {
            val ready = synchronized(lock) { sdk.also { if (it == null) pending += callback } }
            ready?.let(callback)
        }

        internal fun configured(): SFMCSdk? = synchronized(lock) { sdk }
    }
}
