package app.store;

import app.util.crypto.PrivateKey2;

/**
 * Encrypted content, writable and signing with the base private key.
 */
public class SigningCryptoTransform extends CryptoTransform {
	private PrivateKey2 key;

	public SigningCryptoTransform(byte[] contentKey, byte[] privateKey) {
		super(contentKey);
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
