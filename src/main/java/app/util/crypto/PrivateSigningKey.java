/*
 * Parses an RSA private key from its PKCS#8 bytes and signs UTF-8 text with the algorithm named in
 * SigningKeyPair, the one CryptoSettings verifies with.
 */
package app.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A signing key (RSA, PKCS#8 encoding).
 */
public class PrivateSigningKey {
    private byte[] encoded;
    private PrivateKey key;

    public PrivateSigningKey(byte[] encoded) {
        try {
            this.key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Exception e) {
            // Unparsable bytes fail here, so a built instance always holds a key.
            throw new IllegalArgumentException("Bad private key", e);
        }
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Returns the same array as getEncoded.
     */
    public byte[] getKeyMaterial() {
        return encoded;
    }

    /** Signs the UTF-8 text. */
    public byte[] sign(String text) throws Exception {
        Signature s = Signature.getInstance(SigningKeyPair.SIGNATURE);
        s.initSign(key);
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return s.sign();
    }
}
