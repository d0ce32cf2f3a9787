package app.store;

import app.util.Bytes;

/**
 * Holds a digest and a size instead of content. Updates lock the owning database, the same monitor
 * the writer holds while saving.
 */
public class DataField implements Callback {

	/**
	 * Reference to the database this datafield belongs to.
	 */
	private BaseFile database;
	
	/**
	 * The name of this datafield
	 */
	private String name;
	
	/**
	 * Digest of the datafield
	 */
	private byte[] digest;
	
	/**
	 * Size of the datafield
	 */
	private int size;
	
	public DataField(BaseFile database, String name, byte[] digest, int size) {
		super();
		this.database = database;
		this.name = name;
		this.digest = digest;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public byte[] getDigest() {
		return digest;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Update the digest and the size of this datafield
	 * 
	 * @return true when the content of this datafield has changed, otherwise false
	 */
	public boolean update(byte[] digest, int size) {
		synchronized(database) {
			// A change in either the digest contents or the size counts as a change.
			if (!Bytes.equal(digest, this.digest) || this.size != size) {
				this.digest = digest;
				this.size = size;
				return true;
			} else {
				return false;
			}
		}
	}
	
}
