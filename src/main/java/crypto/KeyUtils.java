package crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;

public class KeyUtils {
    private static final String KEYSTORE = "AndroidKeyStore";

    private static KeyStore loadKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }

    // public key of the key pair stored under alias, read from its certificate
    public static PublicKey getPublicKey(String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        Certificate cert = loadKeyStore().getCertificate(alias);
        if (cert == null) {
            throw new KeyStoreException("No key under alias " + alias);
        }
        return cert.getPublicKey();
    }

    // private key stored under alias
    public static PrivateKey getPrivateKey(String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        Key key = loadKeyStore().getKey(alias, null);
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("No private key under alias " + alias);
        }
        return (PrivateKey) key;
    }

    // X || Y of the public point, each as an unsigned big-endian number of the curve's field size
    public static byte[] encodeEcPoint(ECPublicKey key) {
        int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] result = new byte[2 * size];

        copyUnsigned(key.getW().getAffineX(), result, 0, size);
        copyUnsigned(key.getW().getAffineY(), result, size, size);

        return result;
    }

    // writes n right-aligned in dest[offset, offset + size): leading zero bytes are dropped or added
    private static void copyUnsigned(BigInteger n, byte[] dest, int offset, int size) {
        byte[] bytes = n.toByteArray();
        int start = Math.max(0, bytes.length - size);
        int length = bytes.length - start;
        System.arraycopy(bytes, start, dest, offset + size - length, length);
    }
}
