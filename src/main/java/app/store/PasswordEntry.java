package app.store;

/**
 * A base access as BaseFileWriter writes it.
 */
public interface PasswordEntry {
	public String getName();

	public String getPasswordCheck();

	public byte[] getEncryptionKey();

	public byte[] getPrivateKey();

	public byte[] getSignature();
}
