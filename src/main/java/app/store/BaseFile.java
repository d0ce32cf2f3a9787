/*
 * Keeps the in-memory state of one store file and moves it to and from disk through BaseFileLoader
 * and DatabaseWriter. That state is the public signing settings ("store"), the file accesses keyed
 * by password check and the record bases keyed by name. Accesses and bases enter through
 * storeAccess and storeBase, which keep them only when the store verifies their signature, or
 * through putAccess and putBase, which skip that check; all four keep the first entry for a key.
 * Changes are reported to ChangeHandler listeners as DatabaseEvents, and the file is handed to
 * DataBaseSaver to be written. Disposal swaps the content for a signed proof, and an idle check
 * clears decrypted record content until unlock reloads it.
 */
package app.store;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.util.Base64;
import app.util.Bytes;
import app.util.DigestBuilder;
import app.util.crypto.CryptoSettings;
import app.util.crypto.CryptoUtil;
import app.util.crypto.SigningKeyPair;
import app.util.crypto.PrivateSigningKey;
import app.util.crypto.RandomBytes;

public class BaseFile {

	/**
	 * Record bases by name; once a name is present, later bases of that name are ignored.
	 */
	private Hashtable bases;

	/**
	 * File accesses keyed by their password check: the hash of the hash of name and password, as
	 * computed in unlockAccess.
	 */
	private Hashtable accesses;

	/**
	 * Public signing settings that access, base and disposal signatures are checked against. It
	 * stays null until a public key is given or loaded, and while it is null writeFile writes
	 * nothing.
	 */
	private CryptoSettings store;

	private File file;
	
	/**
	 * Length of the file on disk after the last successful read or write; the size getters that
	 * include the file add it to the base sizes.
	 */
	private long fileLength = 0;

	private Vector listeners;

	private boolean deleted = false;
	
	private String name;
	
	/**
	 * Time in ms of the last touch; checkIdle locks the file once two minutes pass without one.
	 */
	private long lastTouched;
	
	/**
	 * Set by lock and cleared by unlock, so each of them acts only once per cycle.
	 */
	private boolean locked = false;

	/**
	 * If the file should be removed, this field contains the proof that the
	 * removal is allowed.
	 */
	private byte[] disposedSignature = null;

	/**
	 * Opens an existing file: the caches start empty and readFile fills them, so they must exist
	 * before the call.
	 */
	public BaseFile(File file, String name) throws CryptoException {
		super();
		lastTouched = System.currentTimeMillis();
		this.file = file;
		this.name = name;
		this.bases = new Hashtable();
		this.accesses = new Hashtable();
		this.listeners = new Vector();
		readFile();
	}

	/**
	 * Creates a file with no public key. Any exception from the constructor, checked or not, comes
	 * back wrapped in CryptoException.
	 */
	public static BaseFile open(File file, String name) throws CryptoException {
		try {
			return new BaseFile(file, null, name);
		} catch (Exception e) {
			throw new CryptoException(e, 1);
		}
	}

	public static BaseFile open(File file, byte[] publicKey, String name) throws CryptoException {
		try {
			return new BaseFile(file, publicKey, name);
		} catch (Exception e) {
			throw new CryptoException(e, 1);
		}
	}

	public static BaseFile open(File file, String privateName, char[] password, String name) throws CryptoException {
		try {
			return new BaseFile(file, privateName, password, name);
		} catch (Exception e) {
			throw new CryptoException(e, 1);
		}
	}

	/**
	 * With a null publicKey the store stays null and nothing is written, because
	 * DatabaseWriter skips saving while getStoreBytes() is null. loadStore can set the store
	 * later.
	 */
	private BaseFile(File file, byte[] publicKey, String name) throws Exception {
		super();
		lastTouched = System.currentTimeMillis();
		this.file = file;
		this.name = name;
		this.bases = new Hashtable();
		this.accesses = new Hashtable();
		this.listeners = new Vector();
		if (publicKey != null) {
			store = new CryptoSettings(publicKey);
			writeFile();
		}
	}

	/**
	 * Creates a new file with a fresh signing key pair, whose public half becomes the store. The
	 * private half, encrypted under the user's name and password, is kept in an admin access with
	 * an empty name. That access is signed with the same private key, so storeAccess verifies it
	 * against the store and keeps it before the first write.
	 */
	private BaseFile(File file, String privateName, char[] privatePassword, String name) throws Exception {
		super();
		lastTouched = System.currentTimeMillis();
		this.file = file;
		this.name = name;
		this.bases = new Hashtable();
		this.accesses = new Hashtable();
		this.listeners = new Vector();
		SigningKeyPair pair = new SigningKeyPair();
		store = pair.getPublic();
		PrivateSigningKey priv = pair.getPrivate();
		String pwHash = CryptoUtil.hashName(privateName, privatePassword);
		String check = CryptoUtil.hashName(pwHash);
		byte[] pvKey = priv.getEncoded();
		byte[] encryptedPvKey = CryptoUtil.encryptWith(pvKey, privateName, privatePassword);
		FileAccess admin = new FileAccess("", check, encryptedPvKey, null);
		byte[] signature = priv.sign(admin.describe());
		admin.setSignature(signature);
		storeAccess(admin, signature);
		writeFile();
	}

	public void addListener(ChangeHandler listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removeListener(ChangeHandler listener) {
		listeners.removeElement(listener);
	}

	/**
	 * The access is kept only if the value from key.sign verifies against the store; otherwise
	 * it is silently not added, but the saver is still registered.
	 */
	public void grantAccess(KeySource key, String privateName, char[] privatePassword) throws Exception {
		// Double hash as in unlockAccess, so the new access is found by the first lookup there.
		String check = CryptoUtil.hashName(privateName, privatePassword);
		check = CryptoUtil.hashName(check);
		// The raw private key of the key source is encrypted again under the new name and
		// password; the key source itself signs the description.
		byte[] pvKey = key.readRaw();
		byte[] encryptedPvKey = CryptoUtil.encryptWith(pvKey, privateName, privatePassword);
		FileAccess admin = new FileAccess("", check, encryptedPvKey, null);
		byte[] signature = key.sign(admin.describe());
		admin.setSignature(signature);
		storeAccess(admin, signature);
		DataBaseSaver.getInstance().register(this);
	}

	protected File getFile() {
		return file;
	}
	
	public String getName() {
		return name;
	}

	protected void clearCache() {
		bases.clear();
		accesses.clear();
	}

	/**
	 * The new store is tied to this file and keyed by the database's name.
	 */
	protected FileStore createFileStore(RecordDatabase db) {
		return new LocalFileStore(this, db.getName());
	}

	protected CryptoSettings getStore() {
		return store;
	}

	/** The id of the file's user: its name in the set of record files. */
	public byte[] getUserId() {
		return Utf8Bytes.toBytes(name);
	}

	public byte[] getStoreBytes() {
		if (store != null) {
			return store.toBytes();
		} else {
			return null;
		}
	}

	/**
	 * Sets the store from publicKey when none is set, returning false if the bytes can't be
	 * parsed. Once a store is set, it only reports whether publicKey equals its bytes, so a
	 * different key never replaces it.
	 */
	protected boolean loadStore(byte[] publicKey) {
		if (store == null) {
			try {
				store = new CryptoSettings(publicKey);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return Bytes.equal(publicKey, store.toBytes());
		}
	}

	protected void setStore(CryptoSettings publicKey) {
		this.store = publicKey;
	}

	/**
	 * A second access with the same password check is ignored even when its signature verifies.
	 */
	protected synchronized void storeAccess(FileAccess access, byte[] signature) {
		if (!accesses.containsKey(access.getPasswordCheck())) {
			if (store.verify(access.describe(), signature)) {
				accesses.put(access.getPasswordCheck(), access);
			}
		}
	}
	
	/**
	 * Same first-wins rule as storeAccess, but with no signature check.
	 */
	protected synchronized void putAccess(FileAccess access) {
		if (!accesses.containsKey(access.getPasswordCheck())) {
			accesses.put(access.getPasswordCheck(), access);
		}
	}
	
	/**
	 * The signed text is the base name followed by the Base64 of its public crypto bytes, the same
	 * text createBase has the key source sign.
	 */
	protected synchronized void storeBase(RecordDatabase db, byte[] signature) {
		if (!bases.containsKey(db.getName())) {
			if (store.verify(db.getName() + Base64.encode(db.getCrypto().toBytes()), signature)) {
				bases.put(db.getName(), db);
			}
		}
	}
	
	protected synchronized void putBase(RecordDatabase db) {
		if (!bases.containsKey(db.getName())) {
			bases.put(db.getName(), db);
		}
	}

	/**
	 * Returns a cached base of that name without checking key or signature. Otherwise it verifies
	 * the signature over name plus Base64(key), builds the base and caches it, all under the lock.
	 * It returns null on a failed check or a failing constructor. The DATABASE_ADDED event,
	 * flagged local=true here, is sent after the lock is released.
	 */
	protected RecordDatabase loadBase(String name, byte[] key, byte[] signature) {
		RecordDatabase db = null;
		synchronized(this) {
			db = (RecordDatabase)bases.get(name);
			if (db != null) {
				return db;
			}
			if (!store.verify(name + Base64.encode(key), signature)) {
				return null;
			}
			try {
				db = new RecordDatabase(this, name, new CryptoSettings(key), signature);
				bases.put(db.getName(), db);
			} catch (Exception e) {
				return null;
			}
		}
		if (db != null) {
			notifyListeners(new DatabaseEvent(this, DatabaseEvent.DATABASE_ADDED, db, true));
		}
		return db;
	}

	protected FileAccess findAccess(String check) {
		return (FileAccess) accesses.get(check);
	}

	/**
	 * Looks the access up first under the double hash and then under the single hash, so entries
	 * keyed either way are found. Both cases decrypt with the same name and password, and the
	 * method returns null when neither key matches.
	 */
	public KeySource unlockAccess(String privateName, char[] privatePassword) throws CryptoException {
		String pw = CryptoUtil.hashName(privateName, privatePassword);
		String check = CryptoUtil.hashName(pw);
		FileAccess access = (FileAccess) accesses.get(check);
		if (access != null) {
			return KeySource.decryptFrom(access, privateName, privatePassword);
		} else {
			access = (FileAccess) accesses.get(pw);
			if (access != null) {
				return KeySource.decryptFrom(access, privateName, privatePassword);
			}
		}
		return null;
	}

	/**
	 * Works like unlockAccess, but the caller supplies the single hash pw instead of having it
	 * computed; name and password are still needed to decrypt.
	 */
	public KeySource unlockAccessWith(String privateName, char[] privatePassword, String pw) throws CryptoException {
		String check = CryptoUtil.hashName(pw);
		FileAccess access = (FileAccess) accesses.get(check);
		if (access != null) {
			return KeySource.decryptFrom(access, privateName, privatePassword);
		} else {
			access = (FileAccess) accesses.get(pw);
			if (access != null) {
				return KeySource.decryptFrom(access, privateName, privatePassword);
			}
		}
		return null;
	}

	public RecordDatabase getBase(String name) {
		return (RecordDatabase) bases.get(name);
	}

	public Enumeration getBases() {
		return bases.elements();
	}

	public Enumeration getAccesses() {
		return accesses.elements();
	}

	
	public synchronized void readFile() throws CryptoException {
		try {
			new BaseFileLoader(this).load();
			// Only reached when loading succeeds, so a failed read leaves the previous length.
			fileLength = file.length();
		} catch (Exception e) {
			throw new CryptoException(e, 1);
		}
	}

	/**
	 * Writes the content of the cryptostore to file.
	 * 
	 * @throws CryptoException
	 */
	public synchronized void writeFile() throws CryptoException {
		new DatabaseWriter(this).save();
		// The writer returns early for a deleted file or a null store; the length is then taken
		// from whatever file is on disk.
		fileLength = file.length();
	}

	/**
	 * Builds a base with its own key pair. The key source signs the name plus the Base64 of the
	 * base's public bytes. The base's admin access holds random bytes and the base's private key,
	 * both encrypted under name and password, and is self-signed with the base's private key.
	 * storeBase keeps the base only if the store verifies that signature, yet the base is returned
	 * and announced (local=false) either way.
	 */
	public RecordDatabase createBase(KeySource key, String name, String privateName, char[] privatePassword) throws CryptoException {
		try {
			SigningKeyPair pair = new SigningKeyPair();
			CryptoSettings crypto = pair.getPublic();
			PrivateSigningKey priv = pair.getPrivate();
			
			byte[] randomBytes = new RandomBytes().generate();
			byte[] encryptedRandomBytes = CryptoUtil.encryptWith(randomBytes, privateName, privatePassword);
	
			String pwHash = CryptoUtil.hashName(privateName, privatePassword);
			String check = CryptoUtil.hashName(pwHash);
			byte[] pvKey = priv.getEncoded();
			byte[] encryptedPvKey = CryptoUtil.encryptWith(pvKey, privateName, privatePassword);
	
			byte[] signature = key.sign(name + Base64.encode(crypto.toBytes()));
	
			RecordDatabase base = new RecordDatabase(this, name, crypto, signature);
			// add the admin access to the new base
			BaseAccess admin = new BaseAccess("", check, encryptedRandomBytes, encryptedPvKey, null);
			admin.setSignature(priv.sign(admin.describe()));
			base.putEntry(admin, admin.getSignature());
			storeBase(base, base.getSignature());
			DataBaseSaver.getInstance().register(this);
			notifyListeners(new DatabaseEvent(this, DatabaseEvent.DATABASE_ADDED, base, false));
			return base;
		} catch (Exception e) {
			throw new CryptoException(e, 1);
		}
	}

	/**
	 * Same steps as createBase, except that the admin access carries an empty encryption key
	 * instead of encrypted random bytes.
	 */
	public RecordDatabase createBaseWithAccess(KeySource key, String name, String privateName, char[] privatePassword) throws CryptoException {
		try {
			SigningKeyPair pair = new SigningKeyPair();
			CryptoSettings crypto = pair.getPublic();
			PrivateSigningKey priv = pair.getPrivate();
			
			String pwHash = CryptoUtil.hashName(privateName, privatePassword);
			String check = CryptoUtil.hashName(pwHash);
			byte[] pvKey = priv.getEncoded();
			byte[] encryptedPvKey = CryptoUtil.encryptWith(pvKey, privateName, privatePassword);
	
			byte[] signature = key.sign(name + Base64.encode(crypto.toBytes()));
	
			RecordDatabase base = new RecordDatabase(this, name, crypto, signature);
			// add the admin access to the new base
			BaseAccess admin = new BaseAccess("", check, new byte[0], encryptedPvKey, null);
			admin.setSignature(priv.sign(admin.describe()));
			base.putEntry(admin, admin.getSignature());
			storeBase(base, base.getSignature());
			DataBaseSaver.getInstance().register(this);
			notifyListeners(new DatabaseEvent(this, DatabaseEvent.DATABASE_ADDED, base, false));
			return base;
		} catch (Exception e) {
			throw new CryptoException(e, 1);
		}
	}

	protected boolean hasAccess(String check) {
		return accesses.containsKey(check);
	}

	/**
	 * Digests the store bytes and then, for a disposed file, only the disposal proof. Otherwise it
	 * digests every access signature followed by every base hash.
	 */
	public byte[] getHash() {
		DigestBuilder builder = new DigestBuilder(8);
		if (store != null) {
			builder.update(store.toBytes());
		}

		if (isDisposed()) {
			builder.update(disposedSignature);
			return builder.digest();
		}
		Enumeration ac = accesses.elements();
		while (ac.hasMoreElements()) {
			FileAccess access = (FileAccess) ac.nextElement();
			builder.update(access.getSignature());
		}
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase db = (RecordDatabase) enm.nextElement();
			builder.update(db.getHash());
		}
		return builder.digest();
	}

	public byte[] getValidHash() {
		DigestBuilder builder = new DigestBuilder(8);
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase db = (RecordDatabase) enm.nextElement();
			builder.update(db.getValidHash());
		}
		return builder.digest();
	}

	public byte[] getMediaHash() {
		DigestBuilder builder = new DigestBuilder(8);
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase db = (RecordDatabase) enm.nextElement();
			builder.update(db.getMediaHash());
		}
		return builder.digest();
	}

	/**
	 * File length plus each base's getSize.
	 */
	public long getCompressedSize() {
		long sz = fileLength;
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase db = (RecordDatabase) enm.nextElement();
			sz += db.getSize();
		}
		return sz;
	}

	/**
	 * File length plus each base's getValidSize.
	 */
	public long getTotalSize() {
		long sz = fileLength;
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase db = (RecordDatabase) enm.nextElement();
			sz += db.getValidSize();
		}
		return sz;
	}

	/**
	 * File length plus each base's getTotalSize.
	 */
	public long getOriginalSize() {
		long sz = fileLength;
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase base = (RecordDatabase) enm.nextElement();
			sz += base.getTotalSize();
		}
		return sz;
	}
	
	/**
	 * Unlike getTotalSize, this leaves the file length out.
	 */
	public long getBasesSize() {
		long sz = 0;
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase base = (RecordDatabase) enm.nextElement();
			sz += base.getValidSize();
		}
		return sz;
	}
	
	public long getMediaSize() {
		long fields = 0;
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase base = (RecordDatabase) enm.nextElement();
			fields += base.getMediaSize();
		}
		return fields;
	}

	/**
	 * Each listener is read under the vector's lock and called outside it. The index is checked
	 * again inside because a listener may be removed between the loop test and the read. Anything
	 * a listener throws is swallowed, so the rest still get the event.
	 */
	protected void notifyListeners(DatabaseEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			ChangeHandler listener = null;
			synchronized(listeners) {
				if (i < listeners.size()) {
					listener = (ChangeHandler) listeners.elementAt(i);
				}
			}
			if (listener != null) {
				try {
					listener.onEvent(event);
				} catch (Throwable t) {
				}
			}
		}
	}

	public boolean hasBases() {
		return (bases.size() > 0);
	}

	public boolean isDisposed() {
		return disposedSignature != null;
	}

	public byte[] getDisposedSignature() {
		return disposedSignature;
	}

	public void setDisposedSignature(byte[] signature) {
		this.disposedSignature = signature;
	}

	/**
	 * Accepts a proof made elsewhere: it must verify as a signature over the name followed by
	 * "disposed". An already disposed file keeps its first proof and sends no second event.
	 */
	public void disposeWith(byte[] signature) {
		if (store.verify(this.getName()+"disposed", signature)) {
			if (!isDisposed()) {
				this.disposedSignature = signature;
				disposeBases();
				notifyListeners(new DatabaseEvent(this,DatabaseEvent.BASEFILE_DISPOSED,true));
				DataBaseSaver.getInstance().register(this);
			}
		}
	}

	private void disposeBases() {
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase base = (RecordDatabase) enm.nextElement();
			base.dispose();
		}
	}

	/**
	 * Does nothing when the key source should persist or the file is already disposed. The
	 * disposal proof comes from key.sign over the name followed by "disposed".
	 */
	public void dispose(KeySource key) throws CryptoException {
		if (!key.shouldPersist() && !isDisposed()) {
			try {
				this.disposedSignature = key.sign(getName()+"disposed");
				disposeBases();
				notifyListeners(new DatabaseEvent(this,DatabaseEvent.BASEFILE_DISPOSED,false));
				DataBaseSaver.getInstance().register(this);
			} catch (Exception e) {
				throw new CryptoException(e, 1);
			}
		}
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Sets the flag first, so a later DatabaseWriter.save returns without writing. It then removes
	 * the file, both backups and each base's backend, and any failure along the way is swallowed.
	 */
	protected void delete() {
		deleted = true;
		try {
			File file = getFile();
			File bak = new File(file.getParentFile(), file.getName() + ".bak");
			File bak2 = new File(file.getParentFile(), file.getName() + ".bak.bak");
			file.delete();
			bak.delete();
			bak2.delete();
			Enumeration enm = bases.elements();
			while (enm.hasMoreElements()) {
				RecordDatabase base = (RecordDatabase) enm.nextElement();
				base.clearBackend();
			}
		} catch (Throwable t) {}
	}

	public void pruneBases() {
		Enumeration enm = bases.elements();
		while (enm.hasMoreElements()) {
			RecordDatabase base = (RecordDatabase) enm.nextElement();
			base.pruneBackend();
		}
	}
	
	protected void touch() {
		lastTouched = System.currentTimeMillis();
	}

	protected void checkIdle() {
		// 1000*60*2 = 120000 ms, i.e. two minutes since the last touch.
		if (System.currentTimeMillis() > lastTouched+(1000*60*2)) {
			lock();
		}
	}

	/**
	 * Resets each base, clears its history and the content of every record, while the bases stay
	 * in the map; a second call does nothing until unlock.
	 */
	private synchronized void lock() {
		if (!locked) {
			locked = true;
			Enumeration enm = bases.elements();
			while (enm.hasMoreElements()) {
				RecordDatabase base = (RecordDatabase) enm.nextElement();
				base.reset();
				base.getHistory().clear();
				Enumeration entries = base.getRecords();
				while (entries.hasMoreElements()) {
					Database entry = (Database)entries.nextElement();
					entry.clearContent();
				}
			}
		}
	}

	/**
	 * Reloads content through BackupBaseReader. A failing reload is ignored, and the file still
	 * counts as unlocked, with the idle timer restarted.
	 */
	protected synchronized void unlock() {
		if (locked) {
			locked = false;
			try {
				new BackupBaseReader(this).loadBaseFile();
			} catch (Exception e) {
			}
			lastTouched = System.currentTimeMillis();
		}
	}
	
	protected boolean isLocked() {
		return locked;
	}
	
}
