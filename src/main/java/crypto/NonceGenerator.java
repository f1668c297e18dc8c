/*
 * Returns a new 32-byte array filled by one SecureRandom that every call shares.
 */
package crypto;

import java.security.SecureRandom;

public class NonceGenerator {
    private static final int NONCE_LENGTH = 32;

    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate() {
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        return nonce;
    }
}
