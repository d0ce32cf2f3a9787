/*
 * Encrypts and decrypts bytes, UTF-8 text, files and streams with one FileCipher built from the
 * content key. The text methods convert with UTF-8 and then call the byte methods.
 */
package app.store;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.util.crypto.FileCipher;

/**
 * Content encrypted with the base content key, read only and without signing.
 */
public class CryptoTransform extends Transformer {
	private FileCipher cipher;

	public CryptoTransform(byte[] contentKey) {
		cipher = new FileCipher(contentKey);
	}

	public byte[] encryptText(String text) throws Exception {
		return encrypt(text.getBytes(StandardCharsets.UTF_8));
	}

	public String decryptText(byte[] bytes) throws Exception {
		return new String(decrypt(bytes), StandardCharsets.UTF_8);
	}

	public byte[] encrypt(byte[] data) throws Exception {
		return cipher.encrypt(data);
	}

	public byte[] decrypt(byte[] encodedData) throws Exception {
		return cipher.decrypt(encodedData);
	}

	/**
	 * Always returns true, so a failure shows only as an exception from the cipher.
	 */
	public boolean decryptFileTo(File srcFile, File destFile) throws Exception {
		cipher.decrypt(srcFile, destFile);
		return true;
	}

	public boolean encryptFileTo(File srcFile, File destFile) throws Exception {
		cipher.encrypt(srcFile, destFile);
		return true;
	}

	/** The content key. */
	public byte[] getContentKey() {
		return cipher.getKey();
	}

	public InputStream wrapDecrypt(InputStream in) throws Exception {
		return cipher.decrypt(in);
	}

	public InputStream wrapEncrypt(InputStream in) throws Exception {
		return cipher.encrypt(in);
	}
}
