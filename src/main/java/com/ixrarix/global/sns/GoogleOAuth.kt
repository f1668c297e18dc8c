/*
 * Signs in with Google through Credential Manager and turns the returned ID-token credential into
 * an SnsUserInfo with sns code "G". requestSignIn builds the request, suspends on getCredential,
 * and hands the response to handleCredentialResult. Each outcome the code catches ends in one
 * callback. A parsed token goes to onSuccess. GetCredentialException and token-parsing errors pass
 * the exception to onError. Credentials of any other type pass null.
 */
package com.ixrarix.global.sns

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import logging.AppLogger
import res.R

/**
 * Google SignIn Method
 *
 */
class GoogleOAuth(private val activity: Activity) {
    /**
     * The manager is created once per instance and bound to the activity given to the constructor.
     */
    private val credentialManager = CredentialManager.create(activity)

    //Callback of Google SignIn with credential manager
    private fun handleCredentialResult(
        response : GetCredentialResponse,
        onSuccess: (SnsUserInfo) -> Unit,
        onError: (Throwable?) -> Unit) {
        val credential = response.credential
        // Only a CustomCredential of the Google ID token type is accepted; any other credential
        // ends in onError(null).
        if(credential is CustomCredential) {
            if(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                try {
                    // createFrom parses the credential's data bundle and throws
                    // GoogleIdTokenParsingException on bad data, which the catch below reports.
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data
                    )
                    AppLogger.debug("## GOOGLE HANDLE SIGN "
                            + "givenName : ${googleIdTokenCredential.givenName}\n"
                            + " familyName : ${googleIdTokenCredential.familyName}\n"
                            + " displayName : ${googleIdTokenCredential.displayName}"
                    )
                    // fullName puts the family name before the given name, with one space between
                    // the two when both are set.
                    // The credential id fills the email field, and birthday is always empty.
                    onSuccess.invoke(SnsUserInfo("G", googleIdTokenCredential.idToken,
                        googleIdTokenCredential.familyName.orEmpty(), googleIdTokenCredential.givenName.orEmpty(),
                        listOfNotNull(googleIdTokenCredential.familyName, googleIdTokenCredential.givenName).joinToString(" "),
                        googleIdTokenCredential.id, googleIdTokenCredential.phoneNumber, ""))
                } catch (e: GoogleIdTokenParsingException) {
                    AppLogger.error("Received an invalid google id token response", e)
                    onError.invoke(e)
                }
            } else {
                AppLogger.error("Unexpected type of credential")
                onError.invoke(null)
            }
        } else {
            AppLogger.error("Unexpected type of credential")
            onError.invoke(null)
        }
    }

    //Request CredentialManager for Google SignIn
    suspend fun requestSignIn(
        onSuccess: (SnsUserInfo) -> Unit,
        onError: (Throwable?) -> Unit
    ) {
        // Filtering by authorized accounts offers only accounts already used with this app; if
        // there are none, getCredential throws a GetCredentialException, which reaches onError.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(true)
            .setServerClientId(activity.getString(R.string.googleClientId))
            .build()
        AppLogger.debug("## googleIdOption : $googleIdOption")
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        try {
            // This suspends until the user picks a credential or the request fails, so
            // requestSignIn must run in a coroutine; the activity serves as the context for any
            // UI.
            val result = credentialManager.getCredential(
                context = activity,
                request = request
            )
            handleCredentialResult(result, onSuccess, onError)
        } catch (e: GetCredentialException) {
            AppLogger.error("## GOOGLE CREDENTIAL FAILED : ${e.message}")
            onError.invoke(e)
        }
    }
}
