/*
 * Holds one access entry of a record base: a name, a password check string, an encryption key, an
 * optional private key and a signature. describe() builds the text that gets signed, and the
 * signature is not part of it, so the signature can be set afterwards through setSignature.
 */
package app.store;

import app.util.Base64;

public class BaseAccess {

	private String name;

	private String pwCheck;

	private byte[] encryptionKey;

	/**
	 * Private key of this access; null when the access is unprotected.
	 */
	private byte[] pvKey;

	private byte[] signature;

	public BaseAccess(String name, String pwCheck, byte[] encryptionKey, byte[] signature) {
		super();
		this.name = name;
		this.pwCheck = pwCheck;
		this.encryptionKey = encryptionKey;
		this.pvKey = null;
		this.signature = signature;
	}

	public BaseAccess(String name, String pwCheck, byte[] encryptionKey, byte[] pvKey, byte[] signature) {
		super();
		this.name = name;
		this.pwCheck = pwCheck;
		this.encryptionKey = encryptionKey;
		this.pvKey = pvKey;
		this.signature = signature;
	}

	public String getName() {
		return name;
	}

	public String getPwCheck() {
		return pwCheck;
	}

	public boolean isUnprotected() {
		return pvKey == null;
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public byte[] getPvKey() {
		return pvKey;
	}

	public byte[] getSignature() {
		return signature;
	}

	protected void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * Joins the fields with colons, e.g. "BaseAccess:name:check:key". The private key part is
	 * appended only when one is set, so an unprotected access signs a shorter text.
	 */
	public String describe() {
		StringBuffer desc = new StringBuffer();
		desc.append("BaseAccess:");
		desc.append(name);
		desc.append(":");
		desc.append(pwCheck);
		desc.append(":");
		desc.append(Base64.encode(encryptionKey));
		if (pvKey != null) {
			desc.append(":");
			desc.append(Base64.encode(pvKey));
		}
		return desc.toString();
	}

}
