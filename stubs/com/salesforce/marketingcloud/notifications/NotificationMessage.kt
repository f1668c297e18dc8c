// Stand-in for the Salesforce Marketing Cloud SDK notification message: the fields of an incoming
// push that the app's notification callbacks read.
package com.salesforce.marketingcloud.notifications

data class NotificationMessage(
    val title: String?,
    val alert: String?,
    val url: String?,
)
