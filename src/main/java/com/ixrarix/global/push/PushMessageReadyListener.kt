/*
 * Holds one received message and, once the push module reports ready, passes it to that module's
 * pushMessageManager; handleMessageWithSdk creates a new one for each forwarded message.
 */
package com.ixrarix.global.push

import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener
import logging.AppLogger

internal class PushMessageReadyListener(private val message: RemoteMessage) : PushModuleReadyListener {
    override fun ready(pushModuleInterface: PushModuleInterface) {
        AppLogger.debug("## SFMC_SDK HANDLE MESSAGE")
        pushModuleInterface.pushMessageManager.handleMessage(message)
    }

}
