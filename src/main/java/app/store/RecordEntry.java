package app.store;

import java.util.Enumeration;

/**
 * A record as BaseFileWriter writes it.
 */
public interface RecordEntry {
	public String getUid();

	public String getType();

	public int getRevision();

	public String getHistory();

	public byte[] getSignature();

	/** FieldEntry elements. */
	public Enumeration getFields();

	/** DataFieldEntry elements. */
	public Enumeration getDataFields();
}
