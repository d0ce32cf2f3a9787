package app.util.crypto;

import java.security.SecureRandom;

/**
 * Random content keys of the length FileCipher uses.
 */
public class RandomBytes {
    static final SecureRandom random = new SecureRandom();

    public byte[] generate() {
        byte[] key = new byte[FileCipher.KEY_LENGTH];
        random.nextBytes(key);
        return key;
    }
}
