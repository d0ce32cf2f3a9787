package app.store;

import java.io.File;
import java.util.Hashtable;

/**
 * The folder of record files at the storage location: one file per user and per album, named by
 * its id. Each file is opened once and then shared.
 */
public class DatabaseSet {
	private File dir;
	private Hashtable files = new Hashtable();

	public DatabaseSet(File dir) {
		this.dir = dir;
	}

	/** The record file of that name, opened on first use; null when there is none or it cannot be read. */
	public synchronized BaseFile get(String name) {
		BaseFile db = (BaseFile) files.get(name);
		if (db == null && contains(name)) {
			try {
				db = new BaseFile(new File(dir, name), name);
				files.put(name, db);
			} catch (CryptoException e) {
			}
		}
		return db;
	}

	/** True when the folder holds a record file of that id. */
	public boolean contains(String id) {
		return id != null && id.length() > 0 && new File(dir, id).isFile();
	}
}
