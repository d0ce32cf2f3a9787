/*
 * Encrypts and decrypts bytes, streams and files with one AES key, either given or freshly
 * generated. Each encryption draws a new IV from the SecureRandom in RandomBytes and writes it
 * ahead of the cipher text. Decryption reads those 16 bytes back before it decrypts the rest. The
 * file methods run the stream methods and copy the result into the destination.
 */
package app.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES content cipher. Bytes, streams and files share one format: a random 16-byte IV followed by
 * the AES/CBC/PKCS5Padding cipher text.
 */
public class FileCipher {
    /**
     * 16-byte keys, so AES-128; RandomBytes and the password-derived keys in CryptoUtil use this
     * length too.
     */
    static final int KEY_LENGTH = 16;
    private static final String MODE = "AES/CBC/PKCS5Padding";
    private byte[] key;

    /** A cipher with a fresh random key. */
    public FileCipher() {
        this(new RandomBytes().generate());
    }

    public FileCipher(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }

    private Cipher init(int mode, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance(MODE);
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    public byte[] encrypt(byte[] data) throws Exception {
        byte[] iv = new byte[16];
        RandomBytes.random.nextBytes(iv);
        // Padding rounds the body up to the next multiple of 16, so 20 input bytes give a 32-byte
        // body and 48 bytes in all, and 32 input bytes give 48 and 64.
        byte[] body = init(Cipher.ENCRYPT_MODE, iv).doFinal(data);
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        // Fewer than 16 bytes cannot hold the IV; a wrong key or damaged text makes doFinal throw
        // instead.
        if (data.length < 16) throw new IOException("Cipher text too short");
        byte[] iv = new byte[16];
        System.arraycopy(data, 0, iv, 0, 16);
        return init(Cipher.DECRYPT_MODE, iv).doFinal(data, 16, data.length - 16);
    }

    /** A stream of the encrypted form of in. */
    public InputStream encrypt(InputStream in) throws Exception {
        byte[] iv = new byte[16];
        RandomBytes.random.nextBytes(iv);
        // The IV is read out first, then the cipher text as in is read.
        return new SequenceInputStream(new ByteArrayInputStream(iv), new CipherInputStream(in, init(Cipher.ENCRYPT_MODE, iv)));
    }

    /** A stream of the decrypted form of in. */
    public InputStream decrypt(InputStream in) throws Exception {
        // readNBytes returns fewer than 16 bytes only when the stream ends first.
        byte[] iv = in.readNBytes(16);
        if (iv.length < 16) throw new IOException("Cipher text too short");
        return new CipherInputStream(in, init(Cipher.DECRYPT_MODE, iv));
    }

    /** Encrypts src into dest. */
    public void encrypt(File src, File dest) {
        try {
            copy(encrypt(new FileInputStream(src)), dest);
        } catch (Exception e) {
            // Checked failures are wrapped here, while decrypt(File) passes them on unchanged.
            throw new IllegalStateException("Cannot encrypt " + src, e);
        }
    }

    /** Decrypts src into dest. */
    public void decrypt(File src, File dest) throws Exception {
        copy(decrypt(new FileInputStream(src)), dest);
    }

    private static void copy(InputStream in, File dest) throws IOException {
        // Both streams are closed when the copy ends or fails; an existing dest is overwritten.
        try (InputStream i = in; OutputStream out = new FileOutputStream(dest)) {
            i.transferTo(out);
        }
    }
}
