// Stand-in for the Salesforce Marketing Cloud SDK initialization result passed to the
// SFMCSdk.configure callback.
package com.salesforce.marketingcloud.sfmcsdk

class InitializationStatus internal constructor(val status: Int) {
    companion object {
        const val SUCCESS = 1
        const val FAILURE = -1
    }
}
