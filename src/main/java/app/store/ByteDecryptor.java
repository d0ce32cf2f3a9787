package app.store;

import app.util.crypto.PrivateSigningKey;

/**
 * Plain content, writable and signing with the base private key.
 */
public class ByteDecryptor extends PlainTransform {
	private PrivateSigningKey key;

	public ByteDecryptor(byte[] privateKey) {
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
