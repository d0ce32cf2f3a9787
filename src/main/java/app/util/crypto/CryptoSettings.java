package app.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * A public verification key (RSA, X.509 encoding).
 */
public class CryptoSettings {
    private byte[] encoded;
    private PublicKey key;

    public CryptoSettings(byte[] encoded) throws Exception {
        this.key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        this.encoded = encoded;
    }

    /** The bytes this key was built from. */
    public byte[] toBytes() {
        return encoded;
    }

    /** Checks a signature over the UTF-8 text; false on any error. */
    public boolean verify(String text, byte[] signature) {
        try {
            Signature s = Signature.getInstance(SigningKeyPair.SIGNATURE);
            s.initVerify(key);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
