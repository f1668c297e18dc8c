// Stand-in for the Naver login SDK client: logs in the account it is set up with (fresh random
// token per login) and keeps the access token and the last error.
package com.navercorp.nid

import android.content.Context
import android.util.Log
import com.navercorp.nid.oauth.NidOAuthErrorCode
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.navercorp.nid.profile.data.NidProfile
import java.util.UUID

object NaverIdLoginSDK {
    private const val TAG = "NaverLogin"

    /** Test set-up: the account a login signs in; with none, login answers a failure. */
    @Volatile
    var signedInAccount: NidProfile? = null

    @Volatile
    private var clientId: String? = null

    @Volatile
    private var devLog = false

    @Volatile
    private var lastErrorCode = NidOAuthErrorCode.NONE

    @Volatile
    private var lastErrorDescription: String? = null

    @Volatile
    private var session: Pair<String, NidProfile>? = null

    /** Account of the current login, for the profile request. */
    internal val loggedInAccount: NidProfile?
        get() = session?.second

    /** Initializes the client; fails on a blank id or secret. */
    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
        require(clientId.isNotBlank() && clientSecret.isNotBlank()) { "Naver client id and secret are required" }
        this.clientId = clientId
        log("initialized $clientName for ${context.packageName}")
    }

    /** Developer log switch. */
    fun showDevelopersLog(enabled: Boolean) {
        devLog = enabled
    }

    /** Logs in [signedInAccount]; onError before [initialize], onFailure without an account, else onSuccess. */
    fun authenticate(context: Context, callback: OAuthLoginCallback) {
        val account = signedInAccount
        when {
            clientId == null ->
                fail(NidOAuthErrorCode.NOT_INITIALIZED, "Naver login is not initialized", callback::onError)
            account == null ->
                fail(NidOAuthErrorCode.NO_ACCOUNT, "No Naver account is signed in", callback::onFailure)
            else -> {
                session = UUID.randomUUID().toString().replace("-", "") to account
                record(NidOAuthErrorCode.NONE, null)
                log("login succeeded in ${context.packageName}")
                callback.onSuccess()
            }
        }
    }

    /** Access token of the current login, or null. */
    fun getAccessToken(): String? = session?.first

    /** Kind of the last error, NONE after a successful login. */
    fun getLastErrorCode(): NidOAuthErrorCode = lastErrorCode

    /** Description of the last error, or null. */
    fun getLastErrorDescription(): String? = lastErrorDescription

    internal fun fail(error: NidOAuthErrorCode, message: String, callback: (Int, String) -> Unit) {
        record(error, message)
        log("error ${error.code}: $message")
        callback(error.code, message)
    }

    private fun record(error: NidOAuthErrorCode, description: String?) {
        lastErrorCode = error
        lastErrorDescription = description
    }

    private fun log(message: String) {
        if (devLog) Log.d(TAG, message)
    }
}
