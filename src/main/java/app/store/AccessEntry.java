package app.store;

/**
 * A file access as BaseFileWriter writes it.
 */
public interface AccessEntry {
	public String getName();

	public String getPasswordCheck();

	public byte[] getPrivateKey();

	public byte[] getSignature();
}
