package com.ixrarix.global

import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener

/**
 * SFMC SDK 푸시 모듈 준비 완료 시 호출되는 전역 리스너.
 *
 * ### 동작
 * 푸시 모듈이 준비되면 푸시 메시지 관리자의 enablePush를 호출하여 푸시 알림을 활성화합니다.
 */
internal object PushReadyListener : PushModuleReadyListener {
    /**
     * Runs when the push module is ready and enables push without checking the consent flags
     * stored in Preferences.
     */
    override fun ready(module: PushModuleInterface) {
        module.pushMessageManager.enablePush()
    }
}
