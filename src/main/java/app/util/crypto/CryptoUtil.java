package app.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.util.Base64;

/**
 * Password digests and password-based key wrapping.
 */
public class CryptoUtil {
    private static final int SALT = 16;

    /** Digest of a name and password; the same value as digest. */
    public static String hashName(String name, char[] pw) {
        return hashName(name + "\0" + new String(pw));
    }

    public static String digest(String name, String pw) {
        return hashName(name, pw.toCharArray());
    }

    /** SHA-256 digest of the text, Base64 encoded. */
    public static String hashName(String text) {
        try {
            return Base64.encode(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user id of a login. */
    public static String deriveUserId(String login, char[] pw) {
        return hashName("user\0" + hashName(login, pw));
    }

    /** The characters of the password that may not be used (control characters). */
    public static Vector passwordProblems(char[] pw) {
        Vector problems = new Vector();
        for (int i = 0; i < pw.length; i++) {
            String c = String.valueOf(pw[i]);
            if (Character.isISOControl(pw[i]) && !problems.contains(c)) problems.addElement(c);
        }
        return problems;
    }

    /** Encrypts data with a key derived from name and password; an empty array stays empty. */
    public static byte[] encryptWith(byte[] data, String name, char[] pw) throws Exception {
        if (data.length == 0) return data;
        byte[] salt = new byte[SALT];
        RandomBytes.random.nextBytes(salt);
        byte[] body = new FileCipher(deriveKey(salt, name, pw)).encrypt(data);
        byte[] out = new byte[SALT + body.length];
        System.arraycopy(salt, 0, out, 0, SALT);
        System.arraycopy(body, 0, out, SALT, body.length);
        return out;
    }

    /** Inverse of encryptWith. */
    public static byte[] unwrapKey(byte[] data, String name, char[] pw) {
        if (data.length == 0) return data;
        try {
            byte[] salt = new byte[SALT];
            System.arraycopy(data, 0, salt, 0, SALT);
            byte[] body = new byte[data.length - SALT];
            System.arraycopy(data, SALT, body, 0, body.length);
            return new FileCipher(deriveKey(salt, name, pw)).decrypt(body);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot unwrap key", e);
        }
    }

    private static byte[] deriveKey(byte[] salt, String name, char[] pw) throws Exception {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] s = new byte[salt.length + n.length];
        System.arraycopy(salt, 0, s, 0, salt.length);
        System.arraycopy(n, 0, s, salt.length, n.length);
        PBEKeySpec spec = new PBEKeySpec(pw, s, 10000, FileCipher.KEY_LENGTH * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
}
