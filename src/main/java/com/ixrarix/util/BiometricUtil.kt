/*
 * Wraps androidx BiometricPrompt for one FragmentActivity. It checks whether weak-class biometrics
 * are usable, shows a prompt with a title and a cancel button, and routes every outcome to the
 * caller's success or error lambda. Errors reach the caller with either a BiometricManager status
 * code, a BiometricPrompt error code or -1, depending on where they arise. Separately, generateKey
 * creates an AES key in the Android Keystore that needs user authentication. Any keystore failure
 * is rethrown as an unchecked RuntimeException.
 */
package com.ixrarix.util

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import logging.AppLogger
import res.R
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import javax.crypto.KeyGenerator

class BiometricUtil(private val mActivity: FragmentActivity) {

    private lateinit var keyStore: KeyStore
    private lateinit var keyGenerator: KeyGenerator

    /**
     * Callbacks run on the activity's main executor, so the caller's lambdas may touch UI
     * directly.
     */
    private fun createBiometricPrompt(
        doOnSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
        doOnError: (Int, CharSequence) -> Unit
    ): BiometricPrompt {
        val executor = ContextCompat.getMainExecutor(mActivity)

        val callback = object : BiometricPrompt.AuthenticationCallback() {

            // Called for terminal errors, including the user pressing the negative button or
            // cancelling. errorCode is one of BiometricPrompt's ERROR_ constants.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                AppLogger.debug("$errorCode :: $errString")
                doOnError.invoke(errorCode, errString)
            }

            // BiometricPrompt calls this when a biometric is read but not recognized, and the
            // prompt stays open. So doOnError can fire with -1 several times before a later
            // success or terminal error.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                AppLogger.debug("Authentication failed for an unknown reason")
                doOnError.invoke(-1, "Authentication failed for an unknown reason")
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                AppLogger.debug("Authentication was successful")
                doOnSuccess.invoke(result)
            }
        }

        return BiometricPrompt(mActivity, executor, callback)
    }

    /**
     * Fills both lateinit fields. keyStore and keyGenerator cannot be used before this runs.
     */
    private fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            AppLogger.debug("keyStore=${e.message}")
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        try {
            keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }
        try {
            // The AndroidKeyStore instance must be loaded, with no input stream, before it can be
            // queried.
            keyStore.load(null)
            // The key is AES in CBC mode with PKCS7 padding, usable for both encryption and
            // decryption.
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    "lottehotel",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a biometric to authorize every use of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )

            keyGenerator.generateKey()

        } catch (e: NoSuchAlgorithmException) {
            AppLogger.error(e.message)
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: InvalidAlgorithmParameterException) {
            AppLogger.error(e.message)
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: CertificateException) {
            AppLogger.error(e.message)
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: IOException) {
            AppLogger.error(e.message)
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

    }

    /**
     * BIOMETRIC_WEAK also accepts strong-class sensors. Every other status, including none
     * enrolled, gives false.
     */
    fun canAuthenticate(): Boolean {
        val biometricManager = BiometricManager.from(mActivity)

        return (biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS)
    }

    fun requestBiometric(
        doOnSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
        doOnError: (Int, CharSequence) -> Unit
    ) {
        // Uses the same authenticator set as canAuthenticate, so a true result there leads to the
        // success branch here unless the device state changes.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK

        val biometricManager = BiometricManager.from(mActivity)
        val result = biometricManager.canAuthenticate(authenticators)
        when (result) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                AppLogger.debug("## App can authenticate using biometrics.")

                // A negative button text is needed when device credentials are not allowed, and
                // build() throws IllegalArgumentException without it.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(mActivity.getString(R.string.TITLE))
                    .setNegativeButtonText(mActivity.getString(R.string.NEGATIVE_BUTTON_TEXT))
                    .build()

                val biometricPrompt = createBiometricPrompt(doOnSuccess, doOnError)
                // Returns immediately; the outcome arrives later through the callbacks from
                // createBiometricPrompt.
                biometricPrompt.authenticate(promptInfo)
            }

            // From here on, the code passed to doOnError is a BiometricManager status, not a
            // BiometricPrompt error code.
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                val msg = "No biometric features available on this device."
                AppLogger.debug("## $msg")
                doOnError.invoke(
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                    msg
                )
            }

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                val msg = "Biometric features are currently unavailable."
                AppLogger.debug("## $msg")
                doOnError.invoke(
                    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                    msg
                )
            }

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                val msg =
                    "The user hasn't associated any biometric credentials with their account."
                AppLogger.debug("## $msg")
                doOnError.invoke(
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
                    msg
                )
            }

            else -> {
                // Any other status, such as one needing a security update or an unknown status, is
                // forwarded unchanged with a generic message.
                val msg = "Fail Biometric facility"
                AppLogger.debug("## $msg ($result)")
                doOnError.invoke(
                    result,
                    msg
                )
            }
        }
    }
}
