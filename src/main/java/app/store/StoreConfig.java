package app.store;

/**
 * The keys of the file a BaseFileWriter writes.
 */
public interface StoreConfig {
	public Keys getKeys();

	/** The file's public key. */
	public interface Keys {
		public byte[] getPublicKey();
	}
}
