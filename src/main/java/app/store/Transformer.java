/*
 * Base for content transformers. Subclasses must supply text, block and stream encryption and
 * decryption, a content key and stream wrappers. sign, encodeBytes, decodeFile and getKeyMaterial
 * throw IllegalAccessException unless overridden, and isReadOnly is true unless overridden.
 * createFor picks an implementation from a BaseAccess, a salt and a pin.
 */
package app.store;

import java.io.File;
import java.io.InputStream;

import app.util.crypto.CryptoUtil;

/**
 * Content transformation service interface layer.
 */
public abstract class Transformer {

	/**
	 * Read only by default.
	 */
	public boolean isReadOnly() {
		return true;
	}

	// ----- string transformations -----
	
	public byte[] sign(String text) throws Exception {
		throw new IllegalAccessException();
	}

	public abstract byte[] encryptText(String text) throws Exception;

	public abstract String decryptText(byte[] bytes) throws Exception;

	// ----- block transformations -----
	
	public abstract byte[] encrypt(byte[] data) throws Exception;

	public byte[] encodeBytes(byte[] data) throws Exception {
		throw new IllegalAccessException();
	}

	public abstract byte[] decrypt(byte[] encodedData) throws Exception;
	
	public byte[] decodeFile(File file) throws Exception {
		throw new IllegalAccessException();
	}

	// ----- stream transformations -----
	
	public abstract boolean decryptFileTo(File srcFile, File destFile) throws Exception;

	public abstract boolean encryptFileTo(File srcFile, File destFile) throws Exception;

	public abstract byte[] getContentKey() throws Exception;

	public abstract InputStream wrapDecrypt(InputStream in) throws Exception;
	
	public abstract InputStream wrapEncrypt(InputStream in) throws Exception;
	
	public byte[] getKeyMaterial() throws Exception {
		throw new IllegalAccessException();
	}

	// ----- factories -----
	
	public static Transformer createFor(BaseAccess access, String salt, char[] pin) {
		Transformer transformer;

		// Four cases. With no encryption key, unprotected access gives PlainTransform, and
		// protected access gives a ByteDecryptor over the unwrapped getPvKey(). With an encryption
		// key, unprotected access gives a CryptoTransform over the unwrapped key, and protected
		// access gives a WrappedKeySource holding both unwrapped keys. Every unwrap uses the same
		// salt and pin.
		if (access.getEncryptionKey().length==0) {
			if (access.isUnprotected()) {
				transformer = new PlainTransform();
			} else {
				byte[] key=CryptoUtil.unwrapKey(access.getPvKey(), salt, pin);
				transformer = new ByteDecryptor(key);
			}
		} else {
			byte[] encryptionKey=CryptoUtil.unwrapKey(access.getEncryptionKey(), salt, pin);
			if (access.isUnprotected()) {
				transformer = new CryptoTransform(encryptionKey);
			} else {
				byte[] mainKey=CryptoUtil.unwrapKey(access.getPvKey(), salt, pin);
				transformer = new WrappedKeySource(encryptionKey, mainKey);
			}
		}

		return transformer;
	}

	public static Transformer createPlain() {
		return new PlainTransform();
	}
}
