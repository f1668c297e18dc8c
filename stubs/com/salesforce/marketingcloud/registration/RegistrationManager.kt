// Stand-in for the Salesforce Marketing Cloud SDK registration: the device id this SDK instance
// generated when it was configured.
package com.salesforce.marketingcloud.registration

import java.util.UUID

class RegistrationManager internal constructor() {
    /** Random per configured SDK instance, stable for its lifetime. */
    val deviceId: String = UUID.randomUUID().toString()
}
