package app.store;

import app.util.crypto.CryptoUtil;

/**
 * The file private key, which signs.
 */
public abstract class KeySource {

	public abstract boolean shouldPersist();

	/** Signs the text. */
	public abstract byte[] sign(String text) throws Exception;

	/** True when there is no private key to sign with. */
	public boolean isEmpty() {
		try {
			byte[] raw = readRaw();
			return raw == null || raw.length == 0;
		} catch (Exception e) {
			return true;
		}
	}

	/** The encoded private key. */
	public abstract byte[] readRaw() throws Exception;

	/** Decrypts the private key of the access with name and password. */
	public static KeySource decryptFrom(FileAccess access, String name, char[] password) throws CryptoException {
		try {
			return new BytesSource(CryptoUtil.unwrapKey(access.getKey(), name, password));
		} catch (RuntimeException e) {
			throw new CryptoException(e, 1);
		}
	}
}
