/*
 * Generates one RSA key pair when constructed and keeps its public and private halves as encoded
 * bytes, wrapped in CryptoSettings and PrivateSigningKey, which the two getters return unchanged.
 */
package app.util.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * A fresh RSA key pair, made as SignatureBenchmark makes it.
 */
public class SigningKeyPair {
    static final String SIGNATURE = "MD5withRSA";
    private CryptoSettings pub;
    private PrivateSigningKey priv;

    public SigningKeyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // The modulus is 512 bits, and randomness comes from the shared RandomBytes.random.
            kpg.initialize(512, RandomBytes.random);
            KeyPair kp = kpg.generateKeyPair();
            pub = new CryptoSettings(kp.getPublic().getEncoded());
            priv = new PrivateSigningKey(kp.getPrivate().getEncoded());
        } catch (Exception e) {
            // Any failure, such as a missing RSA provider, is rethrown unchecked, so the
            // constructor declares no exception.
            throw new IllegalStateException(e);
        }
    }

    public CryptoSettings getPublic() {
        return pub;
    }

    public PrivateSigningKey getPrivate() {
        return priv;
    }
}
