/*
 * Builds a registration assertion for the device's authenticator and returns it as unpadded
 * Base64url text. buildRegAssertion wraps buildKrd, which writes the key registration data (aaid,
 * assertion info, hashed challenge, key id, zeroed counters, public key). buildKrd then adds an
 * attestation block that DeviceInfo signs over those tagged bytes. Every tag and length is written
 * by encodeShort as two little-endian bytes. The public key is read from the key store under an
 * alias built from the uuid, while the caller supplies the key id.
 */
package app.uaf;

import android.util.Base64;

import com.ssenstone.stonepass.libstonepass_sdk.msg.obj.TagsEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;

import device.DeviceInfo;
import crypto.DigestUtils;
import crypto.KeyUtils;

public class RegAssertionBuilder {

    private KeyPair keyPair;
    private DeviceInfo devInfo = null;

    /**
     * A null argument fails here with IllegalArgumentException, so devInfo is non-null in every
     * method below.
     */
    public RegAssertionBuilder(KeyPair keyPair, DeviceInfo devInfo) {
        // both arguments are required
        if (keyPair == null || devInfo == null ) {
            throw new IllegalArgumentException();
        }

        this.keyPair = keyPair;
        this.devInfo = devInfo;
    }

    /**
     * Keeps the low 16 bits of word, low byte first: 0x3E03 becomes {0x03, 0x3E}, and higher bits
     * are dropped, so 0x10005 encodes the same as 5.
     */
    private byte[] encodeShort(int word) {
        byte[] result = new byte[2];

        result[0] = (byte) (word & 0xff);
        result[1] = (byte) ((word & 0xff00) >> 8);

        return result;
    }

    private byte[] encodeAaid() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The aaid comes from DeviceInfo, not from a stored record, and is written as its
        // default-charset bytes.
        baos.write(devInfo.getAaid().getBytes());

        return baos.toByteArray();
    }

    /**
     * Returns only the inner signature block (tag, length, signature bytes); buildKrd wraps it in
     * the surrogate-attestation tag and length.
     */
    private byte[] signAuthData(String uuid, byte[] krd) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Basic Attestation, basic surrogate attestation...
        baos.write(encodeShort(TagsEnum.TAG_SIGNATURE.id));
        // Signing is delegated to DeviceInfo, keyed by uuid.
        byte[] signature = signWithDevice(uuid, krd);
        baos.write(encodeShort(signature.length));
        baos.write(signature);

        return baos.toByteArray();
    }

    private byte[] buildCounters() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Four two-byte zeros give an eight-byte counter block.
        baos.write(encodeShort(0));
        baos.write(encodeShort(0));
        baos.write(encodeShort(0));
        baos.write(encodeShort(0));

        return baos.toByteArray();
    }

    private byte[] hashChallenge(String challenge) throws NoSuchAlgorithmException {
        return DigestUtils.hash(challenge.getBytes(),"SHA-256");
    }


    /**
     * Uses the same aaid comparisons and suffixes as AuthAssertionBuilder.sign, so for the same
     * uuid and aaid both resolve to the same key alias.
     */
    private byte[] encodePublicKey(String uuid) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String keyalias;
        String aaid = devInfo.getAaid();

        if (aaid.equalsIgnoreCase("")) {
            keyalias = uuid + "0201";
        }
        else if (aaid.equalsIgnoreCase("")) {
            keyalias = uuid + "0202";
        }
        else if (aaid.equalsIgnoreCase("")) {
            keyalias = uuid + "0203";
        }
        else if (aaid.equalsIgnoreCase("")) {
            keyalias = uuid + "0204";
        }
        else {
            keyalias = uuid + "0200";
        }

        // The cast requires the stored key to be an EC public key; any other key type fails with
        // ClassCastException.
        byte[] ecPK = KeyUtils.encodeEcPoint((ECPublicKey) KeyUtils.getPublicKey(keyalias));

        // 65 is only the initial capacity; the stream grows if the point encoding is longer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(65);

        // 0x04 is the X9.62 uncompressed-point marker and goes before the bytes from
        // encodeEcPoint.
        baos.write(0x04);
        baos.write(ecPK);
        return baos.toByteArray();
    }


    private byte[] buildKrd(String challenge, byte[] keyId, String uuid)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // KRD
        baos.write(encodeShort(TagsEnum.TAG_UAFV1_KRD.id));

        // Create KRD
        byte[] krd = buildKrdContent(challenge, keyId, uuid);
        baos.write(encodeShort(krd.length));
        baos.write(krd);

        // Save KRD for special attestation signing
        byte[] krdArray = baos.toByteArray();

        // Create attestation basic surrogate tag
        baos.write(encodeShort(TagsEnum.TAG_ATTESTATION_BASIC_SURROGATE.id));
        // The attestation signature covers krdArray, which is the KRD tag and length plus its
        // content, captured before the attestation block is appended.
        byte[] attestationResp= signAuthData(uuid, krdArray);

        // This length counts the whole block from signAuthData, including its own tag and length;
        // for example, a 70-byte signature gives 2 + 2 + 70 = 74.
        baos.write(encodeShort(attestationResp.length));
        baos.write(attestationResp);

        return baos.toByteArray();
    }

    private byte[] signWithDevice(String uuid, byte[] message)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException
    {
        return devInfo.sign(uuid, message);
    }

    private byte[] buildKrdContent(String challenge, byte[] keyId, String uuid)
            throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(encodeShort(TagsEnum.TAG_AAID.id));
        byte[] aaidBytes = encodeAaid();
        baos.write(encodeShort(aaidBytes.length));
        baos.write(aaidBytes);

        baos.write(encodeShort(TagsEnum.TAG_ASSERTION_INFO.id));
        // Must equal the seven info bytes written next.
        baos.write(encodeShort(7));
        // little-endian: authenticator version 1, mode 1 (user verified), signature SECP256R1 ECDSA SHA256 DER (0x0002),
        // public key ECC X962 raw (0x0100)
        baos.write(new byte[]{0x01, 0x00, 0x01, 0x02, 0x00, 0x00, 0x01});

        baos.write(encodeShort(TagsEnum.TAG_FINAL_CHALLENGE.id));
        byte[] hashedChall = hashChallenge(challenge);
        baos.write(encodeShort(hashedChall.length));
        baos.write(hashedChall);

        baos.write(encodeShort(TagsEnum.TAG_KEYID.id));
        // The caller's keyId bytes are written raw, with no Base64 decoding as in
        // AuthAssertionBuilder; a null keyId throws NullPointerException at keyId.length.
        baos.write(encodeShort(keyId.length));
        baos.write(keyId);

        baos.write(encodeShort(TagsEnum.TAG_COUNTERS.id));
        byte[] counters = buildCounters();
        baos.write(encodeShort(counters.length));
        baos.write(counters);

        baos.write(encodeShort(TagsEnum.TAG_PUB_KEY.id));

        byte[] publicKey = encodePublicKey(uuid);
        baos.write(encodeShort(publicKey.length));
        baos.write(publicKey);

        return baos.toByteArray();
    }


    /**
     * The outer layout is the registration-assertion tag, a two-byte length, then the KRD and
     * attestation from buildKrd; checked exceptions are left for the caller.
     */
    public String buildRegAssertion(String challenge, byte[] keyId, String uuid)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(encodeShort(TagsEnum.TAG_UAFV1_REG_ASSERTION.id));

        byte[] krdAll = buildKrd(challenge, keyId, uuid);
        baos.write(encodeShort(krdAll.length));
        baos.write(krdAll);

        // The output is unpadded URL-safe text without line breaks; for example, 5 bytes become 7
        // characters instead of the padded 8.
        return Base64.encodeToString(baos.toByteArray(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
