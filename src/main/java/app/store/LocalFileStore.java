/*
 * Keeps blobs as files at "<base file>.store/<store name>/<bucket>/<name>.<Base64 hash>" beside
 * the BaseFile, with a DiskCache journal recording per StoreKey whether a blob is present. The
 * directory and journal are built lazily by ensureDir and dropped by reset, so each public method
 * checks dir first. hasData answers from the journal when it can, and otherwise checks the file
 * and records the answer. Storing marks an entry "true", while deletes and failed loads or lookups
 * remove it.
 */
package app.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import app.util.Base64;
import app.util.Diagnostics;
import app.util.FileIO;

/**
 * A simple local file storage.
 * For local storage and caching purposes.
 */
public class LocalFileStore implements FileStore {
	private BaseFile context;
	private String name;
	private File dir;
	private DiskCache journal;

	public LocalFileStore(BaseFile context, String name) {
		this.context=context;
		this.name=name;
	}

	/**
	 * Builds dir and journal once: for a base file "x.db" and store name "cache", dir is
	 * "x.db.store/cache" in the same folder. Holding the lock lets only one caller create the
	 * journal.
	 */
	private synchronized void ensureDir() {
		if (dir==null) {
			dir=new File(context.getFile().getParent(), context.getFile().getName()+".store");
			dir=new File(dir, name);
			journal=new DiskCache(this);
		}
	}

	public DiskCache getJournal() {
		if (dir==null) ensureDir();
		return journal;
	}

	public File getDir() {
		if (dir==null) ensureDir();
		return dir;
	}

	public synchronized void deleteData(String bucketId, String name, byte[] hash) {
		if (dir==null) ensureDir();

		StoreKey requestKey = new StoreKey(bucketId, name, hash);

		File recordDir = new File(dir, bucketId);
		File file = new File(recordDir, name+"."+Base64.encode(hash));
		if (file.exists()) {
			// delete the file
			file.delete();
		}
		journal.remove(requestKey);
	}

	public synchronized boolean hasData(DatabaseInfo db, String name, byte[] hash, int size) {
		if (dir==null) ensureDir();

		StoreKey requestKey = new StoreKey(db.getName(), name, hash);

		// A cached answer is used without touching the disk: "true" means present, and any other
		// stored value reads as absent.
		Object o=journal.get(requestKey);
		if (o!=null) {
			if ("true".equals(o)) {
				return true;
			} else {
				return false;
			}
		}

		File recordDir = new File(dir, db.getName());
		File file = new File(recordDir, name+"."+Base64.encode(hash));
		if (file.exists()) {
			// Present only when the length matches size exactly; for example, a 100-byte file
			// checked against size 120 is recorded as "false".
			if (file.length()==size) {
				journal.put(requestKey, "true");
				return true;
			} else {
				journal.put(requestKey, "false");
				return false;
			}
		} else {
			journal.put(requestKey, "false");
			return false;
		}
	}

	public synchronized byte[] load(DatabaseInfo db, String name, byte[] hash) {
		if (dir==null) ensureDir();

		StoreKey requestKey = new StoreKey(db.getName(), name, hash);
		
		File recordDir = new File(dir, db.getName());
		File file = new File(recordDir, name+"."+Base64.encode(hash));
		if (file.exists()) {
			// key is here
			try {
				FileInputStream fis = new FileInputStream(file);
				// Reads in 64 KiB chunks until read returns -1.
				byte[]buf=new byte[65536];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				do {
					n=fis.read(buf);
					if (n>0) baos.write(buf, 0, n);
				} while (n>=0);
				fis.close();
				baos.close();
				return baos.toByteArray();
			} catch (Exception x) {
				// Dropping the journal entry on a read failure makes the next hasData check the
				// disk again.
				journal.remove(requestKey);
				return null;
			}
		} else {
			journal.remove(requestKey);
			return null;
		}
	}

	public synchronized File findFile(DatabaseInfo db, String name, byte[] hash) {
		if (dir==null) ensureDir();

		StoreKey requestKey = new StoreKey(db.getName(), name, hash);
		
		File recordDir = new File(dir, db.getName());
		File file = new File(recordDir, name+"."+Base64.encode(hash));
		if (file.exists()) {
			return file;
		} else {
			// ensure journal is cleared
			journal.remove(requestKey);
			return null;
		}
	}

	/**
	 * Not synchronized and leaves the journal alone. Returns false when the file is absent, and
	 * otherwise whatever FileIO.copy reports.
	 */
	public boolean exportFile(DatabaseInfo db, String name, byte[] hash, File dest) {
		if (dir==null) ensureDir();
		
		File recordDir = new File(dir, db.getName());
		File file = new File(recordDir, name+"."+Base64.encode(hash));
		if (!file.exists()) return false;
		return FileIO.copy(file, dest);
	}

	public synchronized void storeData(DatabaseInfo db, String name, byte[] data, byte[] hash) throws CryptoException {
		if (dir==null) ensureDir();

		StoreKey requestKey = new StoreKey(db.getName(), name, hash);

		File recordDir = new File(dir, db.getName());
		recordDir.mkdirs();
		File file = new File(recordDir, name+"."+Base64.encode(hash));
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
			// The journal is marked only after the write and close succeed. A failure is reported
			// to Diagnostics and rethrown wrapped in a CryptoException.
			journal.put(requestKey, "true");
		} catch (Exception x) {
			Diagnostics.getInstance().report();
			throw new CryptoException(x, 1);
		}
	}

	public synchronized void storeFile(DatabaseInfo db, String name, File srcFile, byte[] hash) throws CryptoException {
		if (dir==null) ensureDir();

		StoreKey requestKey = new StoreKey(db.getName(), name, hash);

		File recordDir = new File(dir, db.getName());
		recordDir.mkdirs();
		File file = new File(recordDir, name+"."+Base64.encode(hash));
		// renameTo can fail, for example across file systems, so copying is the fallback; the
		// journal is marked only when either succeeds, and the store throws when neither does.
		if (!srcFile.renameTo(file)) {
			if (FileIO.copy(srcFile, file)) {
				journal.put(requestKey, "true");	
			} else {
				throw new CryptoException("cannot store " + file, 1);
			}
		} else {
			journal.put(requestKey, "true");
		}
	}

	public void clear() {
		if (dir==null) ensureDir();
		// Passes the parent of dir to FileIO.cleanDir. That parent is the shared ".store"
		// directory holding every store name of this BaseFile, not just this store's own
		// subdirectory.
		FileIO.cleanDir(dir.getParentFile());
	}

	/**
	 * The next call rebuilds dir and a fresh journal, so the earlier cached answers are lost.
	 */
	public synchronized void reset() {
		dir=null;
		journal=null;
	}

	public Vector listItems() {
		if (dir==null) ensureDir();

		Vector files=new Vector();
		if (dir==null) return files;

		// Each file yields {bucketId, name, hash as Base64 text}. list returns null for a missing
		// or unreadable directory, which adds nothing.
		String[] buckets=dir.list();
		if (buckets!=null) {
			for (int i=0; i<buckets.length; i++) {
				String bucketId=buckets[i];
				File bucketDir=new File(dir, buckets[i]);
				String[] names=bucketDir.list();
				if (names!=null) {
					for (int j=0; j<names.length; j++) {
						// Splits at the last dot, so "photo.jpg.AbC=" gives name "photo.jpg" and hash
						// "AbC=". Entries with no dot after their first character are deleted.
						int pos=names[j].lastIndexOf(".");
						if (pos>0) {
							String name=names[j].substring(0, pos);
							String hash=names[j].substring(pos+1, names[j].length());

							files.addElement(new String[]{ bucketId, name, hash });
						} else {
							// garbage, delete
							new File(bucketDir, names[j]).delete();
						}
					}
				}
			}
		}
		return files;
	}
}
