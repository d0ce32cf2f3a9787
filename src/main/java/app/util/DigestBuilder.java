package app.util;

import java.security.MessageDigest;

/**
 * Combines the MD5 digests of its inputs, in any order, into a digest of the given length.
 */
public class DigestBuilder {
    private byte[] sum;

    public DigestBuilder(int length) {
        sum = new byte[length];
    }

    /** Adds one input; null is skipped. */
    public void update(byte[] data) {
        if (data == null) return;
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            for (int i = 0; i < sum.length; i++) sum[i] += d[i % d.length];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] digest() {
        return sum.clone();
    }
}
