package app.store;

/**
 * A text field as BaseFileWriter writes it.
 */
public interface FieldEntry {
	public String getName();

	public byte[] getValue();
}
