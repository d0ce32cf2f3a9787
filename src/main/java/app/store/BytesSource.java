package app.store;

import app.util.crypto.PrivateSigningKey;

/**
 * A key source where the key material is already known
 */
public class BytesSource extends KeySource {
	private PrivateSigningKey source;

	/**
	 * All key lookups and raw reads delegate to a key built from the given material.
	 */
	public BytesSource(byte[] keyMaterial) {
		source = new PrivateSigningKey(keyMaterial);
	}

	/**
	 * This source never asks to be persisted.
	 */
	public boolean shouldPersist() {
		return false;
	}

	public byte[] sign(String name) throws Exception {
		return source.sign(name);
	}

	public byte[] readRaw() throws Exception {
		return source.getKeyMaterial();
	}
}
