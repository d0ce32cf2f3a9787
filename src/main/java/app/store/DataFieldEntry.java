package app.store;

/**
 * A data field as BaseFileWriter writes it.
 */
public interface DataFieldEntry {
	public String getName();

	public byte[] getDigest();

	public int getSize();
}
