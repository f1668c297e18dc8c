/*
 * Tests the UAF registration and authentication code under Robolectric, with an in-memory provider
 * named AndroidKeyStore standing in for the device key store. setUp makes a P-256 key pair and
 * installs the provider with that pair under KEY_ALIAS, and tearDown removes the provider again.
 * The registration test decodes the assertion as nested little-endian TLVs, checks every field of
 * the signed block and verifies its signature with the same pair. The other tests check the
 * failure when the alias is missing, and that authentication stores an incremented sign counter
 * before signing fails.
 */
package app.uaf

import android.app.Application
import android.util.Base64
import db.AuthDatabaseHelper
import db.AuthenticatorRecord
import device.DeviceInfo
import message.AssertionRequest
import message.RegistrationRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

// A plain Application: these tests need a Context, not the app's startup.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class UafLibraryTest {
    companion object {
        const val AAID = "ABCD#0001"
        const val USER_UUID = "user-1"
        // the libraries' alias for a key of any AAID not special-cased: uuid + "0200"
        const val KEY_ALIAS = USER_UUID + "0200"
    }

    private lateinit var keyPair: KeyPair

    @Before
    fun setUp() {
        // secp256r1 gives 32-byte coordinates, which is what the 65-byte point check below relies
        // on.
        keyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // Security.addProvider ignores a provider whose name is already installed, so without the
        // removal in tearDown the next test would keep the previous test's key pair.
        Security.addProvider(FakeAndroidKeyStore(mapOf(KEY_ALIAS to keyPair)))
    }

    @After
    fun tearDown() {
        Security.removeProvider(FakeAndroidKeyStore.NAME)
    }

    @Test
    fun registrationAssertionIsKrdSignedWithSurrogateAttestation() {
        val request = RegistrationRequest().apply { challenge = "reg-challenge"; uuid = USER_UUID }
        val keyId = "key-1".toByteArray()
        val device = DeviceInfo(AAID, "android:apk-key-hash:test", keyPair)

        val result = RegistrationFiller().createResult(request, keyPair, keyId, device)

        assertEquals(device.facetId, result.facetId)
        // The assertion is base64url without wrapping. Its outer TLV 0x3E01 holds the whole
        // registration body, and nothing may follow it.
        val assertion = le(Base64.decode(result.assertion, Base64.URL_SAFE or Base64.NO_WRAP))
        val regBody = le(assertion.value(0x3E01))
        assertFalse(assertion.hasRemaining())

        // The offset is taken before tag 0x3E03 is read, so signedKrd covers the block's tag and
        // length header as well as its value. The signature must verify over exactly those bytes.
        val krdStart = regBody.position()
        val krd = le(regBody.value(0x3E03))
        val signedKrd = regBody.array().copyOfRange(krdStart, regBody.position())
        assertArrayEquals(AAID.toByteArray(), krd.value(0x2E0B))
        // version 1, mode 1, signature DER ECDSA (2), public key X9.62 raw (0x100), little-endian
        assertArrayEquals(byteArrayOf(1, 0, 1, 2, 0, 0, 1), krd.value(0x2E0E))
        assertArrayEquals(sha256("reg-challenge".toByteArray()), krd.value(0x2E0A))
        assertArrayEquals(keyId, krd.value(0x2E09))
        assertArrayEquals(ByteArray(8), krd.value(0x2E0D))
        val point = krd.value(0x2E0C)
        val w = (keyPair.public as ECPublicKey).w
        // An uncompressed point is a 0x04 prefix followed by X and Y as 32-byte big-endian
        // numbers: 1 + 32 + 32 = 65 bytes. BigInteger(1, …) reads each one as positive.
        assertEquals(65, point.size)
        assertEquals(0x04.toByte(), point[0])
        assertEquals(w.affineX, BigInteger(1, point.copyOfRange(1, 33)))
        assertEquals(w.affineY, BigInteger(1, point.copyOfRange(33, 65)))
        assertFalse(krd.hasRemaining())

        // The signature is the value of TLV 0x2E06, which is nested inside the value of TLV
        // 0x3E08.
        val signature = le(regBody.value(0x3E08)).value(0x2E06)
        assertFalse(regBody.hasRemaining())
        // Verifying with keyPair.public shows that the registered key itself made the attestation
        // signature.
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(keyPair.public)
        verifier.update(signedKrd)
        assertTrue(verifier.verify(signature))
    }

    @Test
    fun registrationWithoutAKeyInTheKeyStoreFails() {
        // The alias becomes "user-2" + "0200" = "user-20200", which the key store does not hold.
        val request = RegistrationRequest().apply { challenge = "reg-challenge"; uuid = "user-2" }
        val device = DeviceInfo(AAID, "android:apk-key-hash:test", keyPair)

        val e = assertThrows(RuntimeException::class.java) {
            RegistrationFiller().createResult(request, keyPair, "key-1".toByteArray(), device)
        }
        // The expected failure is recognised by its cause type, because the thrown exception is a
        // RuntimeException wrapper.
        assertTrue(e.cause is KeyStoreException)
    }

    @Test
    fun authenticationBumpsSignCounterThenFailsToSign() {
        val context = RuntimeEnvironment.getApplication()
        val db = AuthDatabaseHelper.getInstance(context).writableDatabase
        val keyId = Base64.encodeToString("key-1".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The row and the record both start at counter 4, so 5 afterwards shows exactly one
        // increment in each.
        db.execSQL("INSERT INTO authenticators (key_id, aaid, uuid, sign_counter) VALUES (?, ?, ?, ?)",
            arrayOf(keyId, AAID, USER_UUID, 4))
        val record = AuthenticatorRecord().apply { aaid = AAID; uuid = USER_UUID; this.keyId = keyId; signCounter = 4 }
        val request = AssertionRequest().apply { challenge = "auth-challenge" }

        // The counter checks below run after this failure, so they show the increment is stored
        // before signing is attempted.
        val e = assertThrows(RuntimeException::class.java) {
            AssertionFiller(context).buildResponse(record, request, "facet-1")
        }

        assertTrue(e.cause is NoSuchAlgorithmException)
        val stored = db.rawQuery("SELECT sign_counter FROM authenticators WHERE key_id = ?", arrayOf(keyId))
            .use { it.moveToFirst(); it.getInt(0) }
        assertEquals(5, stored)
        assertEquals(5, record.signCounter)
        // the key was found; signing failed on the empty algorithm name, and the library logged and rethrew it
        assertTrue(ShadowLog.getLogs().any { it.msg == "[setAssertions][e]  Signature not available" })

        // the data to sign: assertion info holds the 5 bytes its length declares
        val data = le(AuthAssertionBuilder::class.java.getDeclaredMethod("buildAuthenticatorData",
            AuthenticatorRecord::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(AuthAssertionBuilder(context), record, "auth-challenge", "") as ByteArray)
        // Fields are read in order: AAID, assertion info, tag 0x2E0F, then the hashed challenge.
        // Each value() call advances the buffer, so dropping one read would misalign every read
        // after it.
        assertArrayEquals(AAID.toByteArray(), data.value(0x2E0B))
        // These are the first five bytes of the registration's assertion info; the last two are
        // absent here.
        assertArrayEquals(byteArrayOf(1, 0, 1, 2, 0), data.value(0x2E0E))
        // This value is read only to step past it, and its content is not checked.
        data.value(0x2E0F)
        assertArrayEquals(sha256("auth-challenge".toByteArray()), data.value(0x2E0A))
    }

    /**
     * Every tag and length read here is little-endian, so each buffer is set to that order before
     * any read.
     */
    private fun le(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * short is signed, so masking with 0xffff turns a raw 0xFFFF from -1 back into 65535; lengths
     * above 32767 stay correct.
     */
    private fun ByteBuffer.u16(): Int = short.toInt() and 0xffff

    // reads one TLV (2-byte little-endian tag and length), checks its tag and returns its value
    private fun ByteBuffer.value(tag: Int): ByteArray {
        assertEquals("tag", tag, u16())
        // The length is read first, then exactly that many bytes; get throws
        // BufferUnderflowException if fewer remain.
        return ByteArray(u16()).also { get(it) }
    }

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
}

/** Robolectric has no "AndroidKeyStore": this provider serves one in memory, holding the given key pairs. */
private class FakeAndroidKeyStore(keys: Map<String, KeyPair>) : Provider(NAME, "1.0", "in-memory AndroidKeyStore for tests") {
    companion object {
        const val NAME = "AndroidKeyStore"
    }

    init {
        // Overriding newInstance lets the service hand out a FakeKeyStoreSpi that holds the keys
        // map. Default construction through the class name could not pass the map in.
        putService(object : Service(this, "KeyStore", NAME, FakeKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = FakeKeyStoreSpi(keys)
        })
    }
}

/** Read-only key store: a key pair's private key, and a certificate that only carries its public key. */
private class FakeKeyStoreSpi(private val keys: Map<String, KeyPair>) : KeyStoreSpi() {
    /**
     * Load ignores its arguments, so KeyStore.load(null) succeeds. KeyStore refuses every read
     * until load has been called.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    /**
     * Returns only the private key; an unknown alias gives null, which KeyStore reports as no
     * entry.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
    /**
     * The certificate carries only the public key, so callers can still read
     * getCertificate(alias).publicKey.
     */
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { PublicKeyCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Every write throws, so the store always holds exactly the map given at construction.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

/**
 * Only getPublicKey returns real data here: the encoding is empty and both verify methods throw.
 */
private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded() = ByteArray(0)
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "certificate of $key"
}
