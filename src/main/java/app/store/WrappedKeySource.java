/*
 * The content key goes to CryptoTransform; a PrivateSigningKey built from the private key bytes
 * signs texts and gives back its encoding.
 */
package app.store;

import app.util.crypto.PrivateSigningKey;

/**
 * Encrypted content, writable and signing with the base private key.
 */
public class WrappedKeySource extends CryptoTransform {
	private PrivateSigningKey key;

	public WrappedKeySource(byte[] contentKey, byte[] privateKey) {
		super(contentKey);
		// Built once; every sign call reuses it.
		key = new PrivateSigningKey(privateKey);
	}

	public boolean isReadOnly() {
		return false;
	}

	public byte[] sign(String text) throws Exception {
		return key.sign(text);
	}

	public byte[] getKeyMaterial() {
		return key.getEncoded();
	}
}
