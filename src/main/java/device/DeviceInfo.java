package device;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

public class DeviceInfo {
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private final String aaid;
    private final String facetId;
    private final KeyPair attestationKey;

    // attestationKey signs the registration data; with basic surrogate attestation it is the
    // registered (UAuth) key pair itself
    public DeviceInfo(String aaid, String facetId, KeyPair attestationKey) {
        this.aaid = aaid;
        this.facetId = facetId;
        this.attestationKey = attestationKey;
    }

    public String getAaid() {
        return aaid;
    }

    public String getFacetId() {
        return facetId;
    }

    // attestation signature over message with the attestation private key; uuid (the user the
    // registration is for) does not choose the key
    public byte[] sign(String uuid, byte[] message)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initSign(attestationKey.getPrivate());
        sig.update(message);
        return sig.sign();
    }
}
