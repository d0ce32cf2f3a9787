package app.store;

/**
 * A password access to the file: the file private key, encrypted by name and password, and its
 * signature.
 */
public class FileAccess extends BaseAccess {

	public FileAccess(String name, String pwCheck, byte[] key, byte[] signature) {
		super(name, pwCheck, key, signature);
	}

	public String getPasswordCheck() {
		return getPwCheck();
	}

	public byte[] getKey() {
		return getEncryptionKey();
	}
}
