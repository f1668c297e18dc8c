// Stand-in for the Naver login SDK client: n = initialize, q = developer log switch, a = login
// with the account it is set up with (fresh random token per login), c = access token, g = last error.
package X3

import android.content.Context
import android.util.Log
import com.navercorp.nid.oauth.e_2
import com.navercorp.nid.profile.data.NidProfile
import naver.NaverError
import java.util.UUID

object a_2 {
    private const val TAG = "NaverLogin"

    /** Test set-up: the account a login signs in; with none, login answers a failure. */
    @Volatile
    var signedInAccount: NidProfile? = null

    @Volatile
    private var clientId: String? = null

    @Volatile
    private var devLog = false

    @Volatile
    private var session: Pair<String, NidProfile>? = null

    /** Account of the current login, for the profile request. */
    internal val loggedInAccount: NidProfile?
        get() = session?.second

    /** Initializes the client; fails on a blank id or secret. */
    fun n(context: Context, clientId: String, clientSecret: String, clientName: String) {
        require(clientId.isNotBlank() && clientSecret.isNotBlank()) { "Naver client id and secret are required" }
        this.clientId = clientId
        log("initialized $clientName for ${context.packageName}")
    }

    /** Developer log switch. */
    fun q(enabled: Boolean) {
        devLog = enabled
    }

    /** Logs in [signedInAccount]; error (a) before [n], failure (b) without an account, else success (c). */
    fun a(context: Context, callback: e_2) {
        val account = signedInAccount
        when {
            clientId == null ->
                fail(NaverError.Error.NOT_INITIALIZED, "Naver login is not initialized", callback::a)
            account == null ->
                fail(NaverError.Error.NO_ACCOUNT, "No Naver account is signed in", callback::b)
            else -> {
                session = UUID.randomUUID().toString().replace("-", "") to account
                NaverError.record(NaverError.Error.NONE, null)
                log("login succeeded in ${context.packageName}")
                callback.c()
            }
        }
    }

    /** Access token of the current login, or null. */
    fun c(): String? = session?.first

    /** Description of the last error, or null. */
    fun g(): String? = NaverError.description

    internal fun fail(error: NaverError.Error, message: String, callback: (Int, String) -> Unit) {
        NaverError.record(error, message)
        log("error ${error.code}: $message")
        callback(error.code, message)
    }

    private fun log(message: String) {
        if (devLog) Log.d(TAG, message)
    }
}
