// Stand-in for the Salesforce Marketing Cloud SDK push module listener: called by SFMCSdk.mp with
// the push module.
package com.salesforce.marketingcloud.sfmcsdk.modules.push

interface PushModuleReadyListener {
    fun ready(module: PushModuleInterface)
}
