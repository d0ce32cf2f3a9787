package app.store;

import app.util.crypto.PrivateKey2;

/**
 * Plain content, writable and signing with the base private key.
 */
public class SigningPlainTransform extends PlainTransform {
	private PrivateKey2 key;

	public SigningPlainTransform(byte[] privateKey) {
		key = new PrivateKey2(privateKey);
	}

	public boolean isEnabled() {
		return false;
	}

	public byte[] decodeText(String text) throws Exception {
		return key.sign(text);
	}

	public byte[] getKeyMaterial() {
		return key.getEncoded();
	}
}
