package app.util;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class Bytes {

    /** Compares contents; two nulls are equal. */
    public static boolean equal(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Hash code of the contents. */
    public static int hash(byte[] data) {
        return Arrays.hashCode(data);
    }
}
