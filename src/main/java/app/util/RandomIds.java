/*
 * Builds random identifiers of a requested length from the 62 ASCII letters and digits, each
 * character drawn on its own from one shared SecureRandom.
 */
package app.util;

import java.security.SecureRandom;

/**
 * Random alphanumeric ids.
 */
public class RandomIds {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /** Returns n random letters and digits. */
    public static String generate(int n) {
        StringBuffer id = new StringBuffer();
        // A length of zero or less gives an empty string.
        for (int i = 0; i < n; i++) id.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return id.toString();
    }
}
