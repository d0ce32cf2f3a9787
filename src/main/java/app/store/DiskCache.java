package app.store;

import java.util.Hashtable;

/**
 * The journal of a FileStore2: StoreKey to "true" or "false", whether the blob is present.
 */
public class DiskCache extends Hashtable {
	private FileStore2 store;

	public DiskCache(FileStore2 store) {
		this.store = store;
	}
}
