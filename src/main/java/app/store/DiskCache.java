package app.store;

import java.util.Hashtable;

/**
 * The journal of a LocalFileStore: StoreKey to "true" or "false", whether the blob is present.
 */
public class DiskCache extends Hashtable {
	private LocalFileStore store;

	public DiskCache(LocalFileStore store) {
		this.store = store;
	}
}
