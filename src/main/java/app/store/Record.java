package app.store;

import app.util.Bytes;

/**
 * A text field of a record: its name and its encrypted text
 */
public final class Record implements Marker {
	private BaseFile owner;
	private String name;
	private byte[] data;

	public Record(BaseFile owner, String name, byte[] data) {
		this.owner=owner;
		this.name=name;
		this.data=data;
	}
	
	public String getName() {
		return name;
	}
	
	public byte[] getData() {
		return data;
	}
	
	/**
	 * Null data is ignored. Returns true only when content actually changed, which Database uses to
	 * bump its revision.
	 */
	public boolean updateData(byte[] newData) throws Exception {
		synchronized(owner) {
			if (newData==null) return false;

			if (!Bytes.equal(newData, data)) {
				data = newData;

				return true;
			}

			return false;
		}
	}
}
