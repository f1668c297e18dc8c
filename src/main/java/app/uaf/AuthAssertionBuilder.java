/*
 * Builds a signed authentication assertion as nested tag-length-value blocks and returns it as
 * Base64url text. buildAuthAssertion wraps the output of buildSignedData. That method first
 * gathers the authenticator data (aaid, assertion info, fresh nonce, hashed challenge, optional
 * transaction hash, key id, counters) and then appends a signature from sign over that block.
 * Building the counters increments the record's sign counter and writes it to the database before
 * signing happens, so the stored counter stays advanced if signing later fails.
 */
package app.uaf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.ssenstone.stonepass.libstonepass_sdk.msg.obj.TagsEnum;
import com.ssenstone.stonepass.libstonepass_sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import db.AuthDatabaseHelper;
import db.AuthenticatorRecord;
import crypto.DigestUtils;
import crypto.KeyUtils;
import crypto.NonceGenerator;

public class AuthAssertionBuilder {

    /**
     * Used only by buildCounters to reach the AuthDatabaseHelper instance.
     */
    private Context context;
    public AuthAssertionBuilder(Context context) {
        this.context = context;
    }

    private byte[] encodeAaid (AuthenticatorRecord authRec) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The aaid is written as its default-charset bytes with no terminator; the caller writes
        // their count as the length.
        baos.write(authRec.aaid.getBytes());

        return baos.toByteArray();
    }


    private byte[] buildSignedData (AuthenticatorRecord authRec,
                                    String challenge, String transactionContent)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //signed data
        baos.write(Utils.encodeInt(TagsEnum.TAG_UAFV1_SIGNED_DATA.id));
        // The authenticator data is built first because its length has to be written after the tag
        // and before the bytes, as with every block in this class.
        byte[] authData = buildAuthenticatorData(authRec, challenge, transactionContent);
        baos.write(Utils.encodeInt(authData.length));
        baos.write(authData);

        // store this for later signature
        byte[] signedPart = baos.toByteArray();

        // signature over signedData
        baos.write(Utils.encodeInt(TagsEnum.TAG_SIGNATURE.id));
        // The signature covers signedPart, which is the signed-data tag and length plus the
        // authenticator data, not the authenticator data alone; bytes written after this point are
        // outside it.
        byte[] signature = sign(authRec, signedPart);
        baos.write(Utils.encodeInt(signature.length));
        baos.write(signature);

        return baos.toByteArray();
    }

    private byte[] buildCounters(AuthenticatorRecord authRec) throws IOException {
        // The new counter is the stored value plus one and is written to the database before it is
        // encoded, so the record's next assertion continues from it; for example, a stored 7
        // yields 8 both here and in the database.
        int nextSignCount = authRec.signCounter + 1;

        AuthDatabaseHelper dbHelper = AuthDatabaseHelper.getInstance(this.context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        dbHelper.updateSignCounter(db, authRec, nextSignCount);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //just signature counter
        baos.write(Utils.encodeInt(nextSignCount,1));

        // remaining counter bytes are zero
        baos.write(Utils.encodeInt(0,1));
        baos.write(Utils.encodeInt(0,1));
        baos.write(Utils.encodeInt(0,1));

        return baos.toByteArray();
    }


    private byte[] hashChallenge(String challenge) throws NoSuchAlgorithmException {
        // The challenge is hashed as its default-charset bytes; a null challenge fails here with a
        // NullPointerException.
        return DigestUtils.hash(challenge.getBytes(), "SHA-256");
    }


    private byte[] buildKeyId(AuthenticatorRecord authRec) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The stored keyId is unpadded Base64url text, decoded here so the assertion carries the
        // raw key id; malformed text makes Base64.decode throw IllegalArgumentException.
        baos.write(Base64.decode(authRec.keyId.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

        return baos.toByteArray();


    }



    /**
     * Loads the private and public key stored under the record's uuid plus a four-character suffix
     * chosen by comparing its aaid, with 0200 as the fallback. It signs dataToSign, then checks
     * the new signature with the public key and throws a RuntimeException on mismatch, so a
     * mismatched key pair produces no signature.
     */
    public byte[] sign(AuthenticatorRecord authRec, byte[] dataToSign)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException
    {
        PrivateKey myPrivateKey;
        PublicKey myPublicKey;
        String keyAlias;
        String aaid = authRec.aaid;
        String uuid = authRec.uuid;

        if (aaid.equalsIgnoreCase("")) {
            keyAlias = "0201";
            myPrivateKey = KeyUtils.getPrivateKey(uuid + keyAlias);
            myPublicKey = KeyUtils.getPublicKey(uuid + keyAlias);
        }
        else if (aaid.equalsIgnoreCase("")) {
            keyAlias = "0202";
            myPrivateKey = KeyUtils.getPrivateKey(uuid + keyAlias);
            myPublicKey = KeyUtils.getPublicKey(uuid + keyAlias);
        }
        else if (aaid.equalsIgnoreCase("")) {
            keyAlias = "0203";
            myPrivateKey = KeyUtils.getPrivateKey(uuid + keyAlias);
            myPublicKey = KeyUtils.getPublicKey(uuid + keyAlias);
        }
        else if (aaid.equalsIgnoreCase("")) {
            keyAlias = "0204";
            myPrivateKey = KeyUtils.getPrivateKey(uuid + keyAlias);
            myPublicKey = KeyUtils.getPublicKey(uuid + keyAlias);
        }
        else {
            keyAlias = "0200";
            myPrivateKey = KeyUtils.getPrivateKey(uuid + keyAlias);
            myPublicKey = KeyUtils.getPublicKey(uuid + keyAlias);
        }

        Signature sig = Signature.getInstance("");

        // Sign the authenticator's data using private key
        sig.initSign(myPrivateKey);
        sig.update(dataToSign);
        byte[] signature = sig.sign();

        // Verify signature using public key
        sig.initVerify(myPublicKey);
        // The same bytes are fed again because initVerify resets the Signature object's state
        // after signing.
        sig.update(dataToSign);


        // Make sure the signature is valid
        if (!sig.verify(signature)) {
            throw new RuntimeException("Signature match fail");
        }

        return signature;
    }

    /**
     * Each field is written as tag, length, value, so the order of the blocks below is the byte
     * order of the result.
     */
    private byte[] buildAuthenticatorData(AuthenticatorRecord authRec, String challenge, String transactionContent)
            throws IOException, NoSuchAlgorithmException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(Utils.encodeInt(TagsEnum.TAG_AAID.id));
        byte[] aaidBytes = encodeAaid(authRec);
        baos.write(Utils.encodeInt(aaidBytes.length));
        baos.write(aaidBytes);

        baos.write(Utils.encodeInt(TagsEnum.TAG_ASSERTION_INFO.id));
        // The 5 must equal the number of info bytes written next; changing those bytes means
        // changing this count.
        baos.write(Utils.encodeInt(5));
        // little-endian: authenticator version 1, mode 1 (user verified), signature SECP256R1 ECDSA SHA256 DER (0x0002)
        baos.write(new byte[]{0x01, 0x00, 0x01, 0x02, 0x00});

        baos.write(Utils.encodeInt(TagsEnum.TAG_AUTHENTICATOR_NONCE.id));
        // A new nonce is generated on each call and stored as the bytes of its encoded string
        // form, so its length field counts encoded characters, not raw random bytes.
        byte[] nonce = DigestUtils.encode(NonceGenerator.generate()).getBytes();
        baos.write(Utils.encodeInt(nonce.length));
        baos.write(nonce);

        baos.write(Utils.encodeInt(TagsEnum.TAG_FINAL_CHALLENGE.id));
        byte[] hashedChall = hashChallenge(challenge);
        baos.write(Utils.encodeInt(hashedChall.length));
        baos.write(hashedChall);

        baos.write(Utils.encodeInt(TagsEnum.TAG_TRANSACTION_CONTENT_HASH.id));
        // Null or empty content still emits the tag, followed by a zero length and no value bytes,
        // so the field is always present.
        if (transactionContent == null || transactionContent.length() == 0) {
            baos.write(Utils.encodeInt(0));
        }
        else {
            byte[] transConBytes = hashTransactionContent(transactionContent);
            baos.write(Utils.encodeInt(transConBytes.length));
            baos.write(transConBytes);
        }

        baos.write(Utils.encodeInt(TagsEnum.TAG_KEYID.id));
        byte[] keyId = buildKeyId(authRec);
        baos.write(Utils.encodeInt(keyId.length));
        baos.write(keyId);

        baos.write(Utils.encodeInt(TagsEnum.TAG_COUNTERS.id));
        byte[] counters = buildCounters(authRec);
        baos.write(Utils.encodeInt(counters.length));
        baos.write(counters);

        return baos.toByteArray();
    }

    private byte[] hashTransactionContent(String transContent) throws NoSuchAlgorithmException {
        byte[] transContentData;
        // The alphabet is picked from the text itself: any '+' or '/' means standard Base64,
        // otherwise URL-safe. For example, "ab+c" is decoded as standard and "ab-c" as URL-safe;
        // text with none of those characters decodes the same either way.
        if (transContent.contains("+") || transContent.contains("/"))
            // standard alphabet
            transContentData = Base64.decode(transContent, Base64.NO_WRAP);
        else
            // URL-safe alphabet
            transContentData = Base64.decode(transContent, Base64.URL_SAFE | Base64.NO_WRAP);

        return DigestUtils.hash(transContentData,"SHA-256");

    }



    /**
     * Returns the outer block (auth-assertion tag, length, signed data) as unpadded, unwrapped
     * Base64url text. Checked exceptions from the steps below escape unwrapped through
     * sneakyThrow, even though this method declares none.
     */
    public String buildAuthAssertion(AuthenticatorRecord authRec, String challenge,
                                     String transactionContent) {
        String assertion;

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(Utils.encodeInt(TagsEnum.TAG_UAFV1_AUTH_ASSERTION.id));

            byte[] signedData = buildSignedData(authRec, challenge, transactionContent);
            baos.write(Utils.encodeInt(signedData.length));
            baos.write(signedData);

            byte[] authAssertion = baos.toByteArray();
            assertion = Base64.encodeToString(authAssertion,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        } catch (Exception ex) {
            // The throw keyword lets the compiler treat this branch as finished; sneakyThrow
            // itself never returns normally.
            throw sneakyThrow(ex);
        }

        return assertion;
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original exception object is
        // thrown as it is.
        throw (T) thrown;
    }

}
