package app.store;

/**
 * A record as its users see it.
 */
public interface DatabaseInfo {
	/** The record uid. */
	public String getName();

	/** The record type. */
	public String getToken();

	/** The record signature. */
	public byte[] getData();
}
