package app.util.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * A fresh RSA key pair, made as SignatureBenchmark makes it.
 */
public class KeyPair2 {
    static final String SIGNATURE = "MD5withRSA";
    private CryptoSettings pub;
    private PrivateKey2 priv;

    public KeyPair2() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(512, RandomBytes.random);
            KeyPair kp = kpg.generateKeyPair();
            pub = new CryptoSettings(kp.getPublic().getEncoded());
            priv = new PrivateKey2(kp.getPrivate().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public CryptoSettings getPublic() {
        return pub;
    }

    public CryptoSettings getPublicKey() {
        return pub;
    }

    public PrivateKey2 getPrivate() {
        return priv;
    }

    public PrivateKey2 getPrivateKey() {
        return priv;
    }
}
