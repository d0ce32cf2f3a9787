/*
 * Passes content through unchanged: texts become UTF-8 bytes, byte arrays and streams come back as
 * given, and files are copied byte for byte.
 */
package app.store;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Plain content, read only and without signing.
 */
public class PlainTransform extends Transformer {

	public byte[] encryptText(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Goes through decrypt, which returns the bytes as given, so this undoes encryptText.
	 */
	public String decryptText(byte[] bytes) throws Exception {
		return new String(decrypt(bytes), StandardCharsets.UTF_8);
	}

	public byte[] encrypt(byte[] data) throws Exception {
		return data;
	}

	public byte[] decrypt(byte[] encodedData) throws Exception {
		return encodedData;
	}

	public boolean decryptFileTo(File srcFile, File destFile) throws Exception {
		// REPLACE_EXISTING overwrites a destination that exists; without it Files.copy would
		// throw.
		Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	public boolean encryptFileTo(File srcFile, File destFile) throws Exception {
		return decryptFileTo(srcFile, destFile);
	}

	/**
	 * An empty array, not null.
	 */
	public byte[] getContentKey() {
		return new byte[0];
	}

	public InputStream wrapDecrypt(InputStream in) throws Exception {
		return in;
	}

	public InputStream wrapEncrypt(InputStream in) throws Exception {
		return in;
	}
}
