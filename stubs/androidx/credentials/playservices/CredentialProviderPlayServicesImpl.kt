// Stand-in for Google Play services' credential provider, which androidx.credentials loads by the
// manifest's CREDENTIAL_PROVIDER_KEY on a device without the framework credential service: signs
// in the Google account it is set up with, issuing a fresh random id token per sign-in.
package androidx.credentials.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor

/** androidx creates it by this constructor; the account is set up once for the device, not per context. */
class CredentialProviderPlayServicesImpl(context: Context) : CredentialProvider {

    /** Test set-up: the Google account of this device, as CredentialProviderPlayServicesImpl.signedInAccount. */
    class Account(
        val email: String,
        val givenName: String?,
        val familyName: String?,
        val displayName: String?,
        val phoneNumber: String?,
    )

    override fun isAvailableOnDevice(): Boolean = true

    /** A Google ID request answers a token for [signedInAccount]; with no account, or no Google ID option, none. */
    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = signedInAccount
        executor.execute {
            if (account == null || request.credentialOptions.none { it is GetGoogleIdOption }) {
                callback.onError(NoCredentialException("No Google account is signed in on this device"))
            } else {
                callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                    .setId(account.email)
                    .setIdToken(UUID.randomUUID().toString().replace("-", ""))
                    .setGivenName(account.givenName)
                    .setFamilyName(account.familyName)
                    .setDisplayName(account.displayName)
                    .setPhoneNumber(account.phoneNumber)
                    .build()))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("The stand-in only signs in")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** Test set-up: the account a sign-in answers; with none, sign-in finds no credential. */
        @Volatile
        var signedInAccount: Account? = null
    }
}

/** The manifest's service that carries the provider's class name; nothing binds it. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
