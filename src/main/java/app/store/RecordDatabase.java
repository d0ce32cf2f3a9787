/*
 * Keeps one named database inside a session. Its state is a Guarded store with a cache of signed
 * access entries keyed by pwCheck, a Hashtable of live records keyed by name, a Hashtable of
 * tombstones for deleted names, and a FileStore backend that holds field payloads addressed by
 * record name, field label and MD5 digest. Writes encrypt through a Transformer, digest the record
 * name, label and stored bytes, store the bytes in the backend, update the record's field, release
 * any replaced digest, then mark the caches dirty, notify session listeners and save the session.
 * Reads look up the field's digest and load, export or decrypt through the backend. Most mutators
 * lock on the session object, and many methods refuse work once dispose has run.
 */
package app.store;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.util.Base64;
import app.util.Bytes;
import app.util.DigestBuilder;
import app.util.crypto.CryptoSettings;
import app.util.crypto.CryptoUtil;

/**
 * The constructor ends by asking the session for a backend. setBackend can later replace it, and
 * every payload read, write and delete goes through whichever backend is current.
 */
public class RecordDatabase {
	private String name;
	private byte signature[];
	private BaseFile session;
	private Guarded store;
	/**
	 * Record name to Database. addRecord can also put any DatabaseInfo here, but the stats and
	 * hash loops cast every value to Database.
	 */
	private Hashtable records;
	/**
	 * Deleted record name to TombstoneEntry. Its signatures feed computeHash, so a name stays here
	 * after its record has left records.
	 */
	private Hashtable tombstones;
	/**
	 * getHistory returns this live Vector itself, so callers change it directly.
	 */
	private Vector pending;
	private Owner codec;
	private FileStore backend;
	/**
	 * Guards hash and size. Both flags start true, so the first getter call computes its values.
	 */
	private boolean statsStale = true;
	/**
	 * Guards validHash, mediaHash, validSize and mediaSize, which depend on what the backend holds
	 * as well as on the records.
	 */
	private boolean hashStale  = true;
	private byte hash[]        = null;
	private byte validHash[]   = null;
	private byte mediaHash[]   = null;
	private long size;
	private long validSize     = 0;
	private long mediaSize;
	/**
	 * dispose sets this, and nothing in this class clears it again.
	 */
	private boolean disposed   = false;

    public RecordDatabase(BaseFile session, String rname,
                    CryptoSettings publicKey, byte signature[])
        throws CryptoException {
        this.session = session;
        this.name = rname;
        this.signature = signature;
        // The Guarded store owns both the access cache and the key that putEntry verifies
        // signatures with. getCrypto and setCrypto go straight to it.
        store = new Guarded(session, publicKey);
        records = new Hashtable();
        tombstones = new Hashtable();
        pending = new Vector();
		// Created last, so createFileStore sees every field already set.
		backend = session.createFileStore(this);
    }

	public BaseFile getSession() {
		return session;
	}

	public String getName() {
		return name;
	}
	
    public byte[] getSignature() {
        return signature;
    }	

	public CryptoSettings getCrypto() {
	    return store.getKey();
	}
	
	protected void setCrypto(CryptoSettings crypto) {
		store.setKey(crypto);
	}

	protected void reset() {
	   store.invalidate();	
	}
	
	protected void commit() {
		store.clearStale();
	}
	
	protected void putEntry(BaseAccess access, byte[] kdata) {
		// The first entry stored for a pwCheck wins. A later entry with the same key, or one whose
		// signature over describe() fails the store key, is dropped without error. Only statsStale
		// is set, because only computeHash reads the access signatures.
		synchronized(session) {
			if (store.getCache().containsKey(access.getPwCheck()) ||
				!store.getKey().verify(access.describe(), kdata))
				return;
			store.getCache().put(access.getPwCheck(), access);
			statsStale = true;
		}
	}
	
	/**
	 * Unlike putEntry, no signature is checked. A duplicate pwCheck keeps the existing entry.
	 */
	protected void addEntry(BaseAccess access) {
		synchronized(session) {
			if (!store.getCache().containsKey(access.getPwCheck())) {
				store.getCache().put(access.getPwCheck(), access);
				statsStale = true;
			}
		}
	}
	
	/**
	 * Each of these enumerates the live Hashtable rather than a copy.
	 */
	protected Enumeration getEntries() {
		return store.getCache().elements();
	}

	public Enumeration getRecords() {
		return records.elements();
	}
	
	protected Enumeration getTombstones() {
		return tombstones.elements();
	}

	protected Vector getHistory() {
		return pending;
	}
	
  public void setBackend(FileStore backend) {
    this.backend = backend;
  }
  
  public FileStore getBackend() {
    return backend;
  }
  
	/**
	 * Any exception from writeFile is swallowed, so shutdown never throws.
	 */
	public void shutdown() {
		try {
			session.writeFile();
		} catch (Exception e) {}
	}
	
	public void storeEntry(Transformer access, String login, char[] pass,
												boolean readOnly)
					throws Exception {
		BaseAccess naccess;
		byte[] enkey;
		byte[] pvkey;
		String pwcheck;
    
		// The readOnly branch wraps only the content key; the other branch also wraps the encryption key
		// material. Both sign describe() and let putEntry verify it. The save runs even when
		// putEntry skips the entry.
		if (readOnly) {
			// The stored key is the hash of hashName(login, pass). This is the cid that openAccess
			// tries first, so an entry saved here is found by that first lookup.
			pwcheck = CryptoUtil.hashName(CryptoUtil.hashName(login, pass));
			enkey = CryptoUtil.encryptWith(access.getContentKey(), login, pass);
			// The read-only entry carries the content key wrapped with login and pass and has no
			// key material.
			naccess = new BaseAccess("", pwcheck, 
				enkey, null);
			// The existing access signs the new entry's describe() output. putEntry then checks
			// that signature against the store key, so an access whose signature fails
			// verification adds nothing.
			naccess.setSignature(access.sign(naccess.describe()));
			putEntry(naccess, naccess.getSignature());
			DataBaseSaver.getInstance().save(session);
			
		} else {
			pwcheck = CryptoUtil.hashName(CryptoUtil.hashName(login, pass));
			pvkey = CryptoUtil.encryptWith(access.getKeyMaterial(),
												login, pass);
			enkey = CryptoUtil.encryptWith(access.getContentKey(), login, pass);
			naccess = new BaseAccess("", pwcheck,
				enkey, pvkey, null);
			naccess.setSignature(access.sign(naccess.describe()));
			putEntry(naccess, naccess.getSignature());
			DataBaseSaver.getInstance().save(session);
		}
	}
	
	/**
	 * The argument is used directly as the cache key, and putEntry and addEntry store entries
	 * under getPwCheck().
	 */
	public BaseAccess getEntry(String login) {
		return (BaseAccess)store.getCache().get(login);
	}

	/**
	 * The hashed id is tried first, then the unhashed hashName(login, pass), so entries keyed either way can
	 * be opened.
	 */
	public Transformer openAccess(String login, char[] pass)
				throws CryptoException {
		String access = CryptoUtil.hashName(login, pass);
		String cid = CryptoUtil.hashName(access);
		BaseAccess entry = (BaseAccess)store.getCache().get(cid);
		if (entry != null) {
			return Transformer.createFor(entry,
						login, pass);
		}			
		entry = (BaseAccess)store.getCache().get(access);
		if (entry != null)
			return Transformer.createFor(entry,
						login, pass);				
		// Null means neither key form is present. No exception is thrown for an unknown login.
		return null;
	}

	public Transformer openAccessByKey(String login, char[] pass,
					String pwHash) throws CryptoException {
		// The caller passes the single-hashed value. It is hashed once more for the storeEntry
		// form and then tried as given. login and pass are still needed by createFor.
		String cid = CryptoUtil.hashName(pwHash);
		BaseAccess entry = (BaseAccess)store.getCache().get(cid);
		if (entry != null) {
			return Transformer.createFor(entry,
						login, pass);
		}
		entry = (BaseAccess)store.getCache().get(pwHash);
		if (entry != null) {
			return Transformer.createFor(entry,
						login, pass);
		}
		return null;
	}
	
	public Transformer getDefaultAccess() throws CryptoException {
		return Transformer.createPlain();
	}

	/**
	 * Unlike addRecord, this takes no lock, checks nothing, fires no event and does not save. It
	 * only replaces the entry under the record's name and marks both caches dirty.
	 */
	protected void putRecord(Database record) {
		records.put(record.getName(), record);
		markDirty();
	}
	
	/**
	 * A live record with the same name has its field digests handed to deleteData, then it is
	 * removed. After this call the name is a tombstone and not a record.
	 */
	protected void putTombstone(TombstoneEntry ts) {
		if (records.containsKey(ts.getName())) {
			copyFields((Database)records.get(ts.getName()));
			records.remove(ts.getName());
		}
		// The tombstone is stored whether or not a live record existed under that name.
		tombstones.put(ts.getName(), ts);
		markDirty();
	}
	
    public DatabaseInfo createRecord(Transformer owner, String rname)
            		throws CryptoException {
        // The new Database receives this database but is not put into records. Until addRecord
        // runs, the field writers skip its events and saves. Any construction failure is wrapped
        // with code 1.
        synchronized(session) {
          if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);
                    
          try {
            return new Database(this, owner, rname);
          } catch (Exception e) {
            throw new CryptoException(e, 1);
          }
      }
    }
    
	/**
	 * When disposed, this returns without error. Otherwise any record of the same name is
	 * replaced, both caches go dirty, RECORD_ADDED is sent and a save is requested, in that order.
	 */
	public void addRecord(Transformer owner, DatabaseInfo prec) {
		synchronized(session) {
			  if (disposed)
				return;
			  records.put(prec.getName(), prec);
			  markDirty();
              session.notifyListeners(new DatabaseEvent(session,
	                		DatabaseEvent.RECORD_ADDED, this, prec,
	                		false));
			  DataBaseSaver.getInstance().save(session);
		}
	}    
	  
	public void deleteRecord(Transformer owner, DatabaseInfo data)
		throws CryptoException {
		// The disposed and read-only checks sit outside the try and throw code 2 directly.
		// Failures inside the try are wrapped with code 1.
		synchronized(session) {
          if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);
          if (owner.isReadOnly())
            throw new CryptoException("Access is read only", 2);
          try {
                        
            // A DatabaseInfo that is not a Database, or a name not in records, returns with no
            // event.
            if (data instanceof Database) {
        	  String rname = data.getName();
	          if (!records.containsKey(rname))
				return;
	          // RECORD_DELETING fires while the record is still listed. The field payloads are
	          // then released, and RECORD_DELETED carries the new tombstone rather than the
	          // record.
	          session.notifyListeners(new DatabaseEvent(session,
	        		DatabaseEvent.RECORD_DELETING, this, data, false));
			  records.remove(rname);
			  copyFields((Database)data);
		  	  DeletedRecord ts = new DeletedRecord(owner, rname);
			  tombstones.put(rname, ts);
		      markDirty();
	          session.notifyListeners(new DatabaseEvent(session,
	        		DatabaseEvent.RECORD_DELETED, this, ts, false));
			  DataBaseSaver.getInstance().save(session);
            }
          } catch (Exception e) {
            throw new CryptoException(e, 1);
          }
		}
	}
	
	public boolean hasTombstone(String id) {
		synchronized(session) {
			return tombstones.containsKey(id);
		}
	}
	
    /**
     * Matches on each record's getToken(), not on the name key, and returns the first hit in
     * Hashtable enumeration order. owner does not filter the result.
     */
    public DatabaseInfo findRecord(Transformer owner, String rname) {
		Enumeration enumeration = records.elements();
		while (enumeration.hasMoreElements()) {
			Database record = (Database)enumeration.nextElement();
			if (record.getToken().equals(rname))
				return record;
		}
		return null;
    }

    /**
     * The records are copied into a new Vector, so later adds or removes do not change the
     * returned enumeration. The records themselves are shared. A Throwable while adding is printed
     * and the loop goes on.
     */
    public Enumeration listRecords(Transformer owner) {
    	Enumeration enumeration = records.elements();
		Vector references = new Vector();
		while (enumeration.hasMoreElements()) {
			Database record = (Database)enumeration.nextElement();
			try {
				references.addElement(record);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
      	return references.elements();
    }

	public Database getRecord(String name) {
		return (Database)records.get(name);
	}

	/**
	 * Counts live records only. Tombstones are not included.
	 */
	public int size() {
		return records.size();
	}
	
	protected TombstoneEntry getTombstone(String name) {
		return (TombstoneEntry)tombstones.get(name);
	}

    /**
     * Takes no lock and does not check whether the session is deleted. It returns null for a
     * missing field or a non-Database, and wraps decryption failures with code 1.
     */
    public String readText(Transformer owner,
                           DatabaseInfo data, String label)
			throws CryptoException {
        byte[] contents;
        
        if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);
            
		if (data instanceof Database) {
  		contents = ((Database)data).getFieldData(label);
  		if (contents == null)
  			return null;
        try {
  		  return owner.decryptText(contents);
        } catch (Exception e) {
        	throw new CryptoException(e, 1);
        }
  	}
  	return null;
    }
      
    /**
     * An owner whose isReadOnly() returns true is refused as read only. The event and save happen
     * only for records already in records. A record from createRecord that has not been added gets
     * the field without notice.
     */
    public void writeText(Transformer owner, DatabaseInfo drec,
                          String label, String str) throws CryptoException {
    	byte[] contents;
        synchronized(session) {
          if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);
          // The read-only check comes before encryption, so a refused owner encrypts nothing.
          if (owner.isReadOnly()) 
		      throw new CryptoException("Access is read only", 2);
		  try {
			contents = owner.encryptText(str);
			if (drec instanceof Database) {
          	  		((Database)drec).putField(owner, this, label, contents);
					// Only statsStale is set. validHash, mediaHash and the valid and media sizes
					// keep their cached values.
					statsStale = true;
					if (records.containsKey(drec.getName())) {
            				session.notifyListeners(new DatabaseEvent(session,
	                			DatabaseEvent.FIELD_VALUE_CHANGED, this, drec, label, false));
		    			DataBaseSaver.getInstance().save(session);
		    		}
        	} 
        } catch (Exception e) {
        	throw new CryptoException(e, 1);
        }
    }
    }
    
    /**
     * Returns the digest recorded in the record's field metadata. It does not consult the backend,
     * and gives null when the field or the Database type is missing.
     */
    public byte[] readDigest(DatabaseInfo data, String label)
			throws CryptoException {      
        if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);
		if (data instanceof Database) {
			DataField rec = ((Database)data).findDataField(label);
			if (rec == null)
				return null;
			return rec.getDigest();
        }
        return null;
    }

    /**
     * Unlike readDigest, a missing field or a non-Database throws instead of returning null.
     */
    public int readLength(DatabaseInfo data, String label)
			throws CryptoException {
        if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);
		if (data instanceof Database) {
			DataField rec = ((Database)data).findDataField(label);
			if (rec == null)
				throw new CryptoException("Data field undefined", 2);
			return rec.getSize();
        }
        throw new CryptoException("Data field undefined", 2);
    }

    /**
     * Looks only at record metadata. A field can be present here while isFieldValid is false
     * because the backend holds no bytes for it.
     */
    public boolean hasField(DatabaseInfo drec, String label) {
    	if (session.isDeleted())
    		return false;
        if (disposed)
			return false;
		if (drec instanceof Database) {
    		DataField rec = ((Database)drec).findDataField(label);
    		if (rec == null)
    			return false;
    		return true;
        }
	    return false;
    }
    
    /**
     * The backend decides, using the recorded digest and size. Metadata alone does not make a
     * field valid.
     */
    public boolean isFieldValid(DatabaseInfo drec, String label) {
    	if (session.isDeleted())
    		return false;
        if (disposed)
			return false;
			
		if (drec instanceof Database) {
    		byte[] digest;
    		DataField rec = ((Database)drec).findDataField(label);
    		if (rec == null)
    			return false;
    		digest = rec.getDigest();
			int size = rec.getSize();
			return backend.hasData(drec, label,
								digest, size);
        }
	    return false;
    }
    
 	/**
 	 * Fills in bytes for a field whose metadata is already known. The data is accepted only if it
 	 * has the recorded length and hashes to the recorded digest. A missing field returns silently,
 	 * and no save is requested.
 	 */
 	public void writeVerified(DatabaseInfo drec, String label,
								byte[] rdata) throws CryptoException {
    	if (session.isDeleted())
            throw new CryptoException("DataBase has been removed", 2);
		if (disposed)
    		throw new CryptoException("DataBase has been disposed", 2);
			
    	try {

		if (drec instanceof Database) {
    		DataField rec = ((Database)drec).findDataField(label);
    		if (rec == null)
    			return;
			
			if (rdata.length != rec.getSize())
				throw new CryptoException("Size mismatch", 2); 				
			byte[] ndigest = rec.getDigest();
			// the digest covers record name, field label and stored bytes
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Every digest in this class encodes the name with Utf8Bytes and the label as
			// UTF-16BE. For example, the label "ab" contributes 00 61 00 62. Changing either
			// encoding at one site would make its digests disagree with the others.
			md.update(Utf8Bytes.toBytes(drec.getName()));
			md.update(label.getBytes("UTF-16BE"));
			md.update(rdata);
			byte[] edigest = md.digest();
			if (Bytes.equal(edigest, ndigest)) {
			  backend.storeData(drec, label, rdata, ndigest);
				 	
			  // Only hashStale is set, because stored bytes change which fields are valid, while
			  // the record metadata that statsStale covers is unchanged. The event's last argument
			  // is true here and false in the other writers.
			  this.hashStale = true;
			  if (records.containsKey(drec.getName())) {
                                session.notifyListeners(new DatabaseEvent(session,
	                		DatabaseEvent.DATAFIELD_VALUE_CHANGED, this, drec, label, true));
              }
			} else
				throw new CryptoException("MD5 mismatch : "
					+ Base64.encode(ndigest)
					+ " , " + Base64.encode(edigest), 2);
 		}
        } catch (Exception e) {
        	// CryptoExceptions such as the size and MD5 mismatches pass through unchanged.
        	// Anything else is wrapped with code 1.
        	if (e instanceof CryptoException)
        		throw (CryptoException)e;
        	throw new CryptoException(e, 1);
 	    }
    }
    
    public void repairField(DatabaseInfo drec, String label) {
    if (session.isDeleted())
        return;
	if (disposed)
		return;
	
		// Only fields the backend already reports through hasData with the recorded digest and
		// size are checked. A stored copy whose length or digest disagrees is handed to deleteData.
		// All exceptions are dropped, so this never throws.
		if (!isFieldValid(drec, label))
			return;
				
    	try {

			if (drec instanceof Database) {
    		  DataField rec = ((Database)drec).findDataField(label);
    		  if (rec == null)
    			return;
			 
			  byte[] digest = rec.getDigest();
			  // A null load leaves everything as it is. Only a copy that is present but wrong is
			  // deleted.
			  byte[] tdata =  backend.load(drec, label, digest);

		      if (tdata != null) {
				// The length check runs first, so a wrong-sized copy is dropped without hashing
				// it.
				if (tdata.length != rec.getSize()) {
					backend.deleteData(drec.getName(), label,  digest);
					return;
				}
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(Utf8Bytes.toBytes(drec.getName()));
				md.update(label.getBytes("UTF-16BE"));
				md.update(tdata);
				byte[] edigest = md.digest();
				if (!Bytes.equal(edigest, digest)) {
					backend.deleteData(drec.getName(), label, digest);
					return;
				}			
			 }
 		}
        } catch (Exception e) {}
 	}

    /**
     * Returns the bytes exactly as the backend loads them for the recorded digest. It gives null
     * for a missing field or a non-Database, and throws code 2 when the backend has nothing.
     */
    public byte[] readVerified(DatabaseInfo drec, String label)
			throws CryptoException {
 	byte[] digest;

    if (session.isDeleted())
        throw new CryptoException("DataBase has been removed", 2);
	if (disposed)
      		throw new CryptoException("DataBase has been disposed", 2);

			if (drec instanceof Database) {
    		  DataField rec = ((Database)drec).findDataField(label);
    		  if (rec == null)
    			return null;
			 
			  digest = rec.getDigest();
			  byte[] data =  backend.load(drec, label, digest);

		      if (data != null) {
					return data;
			  }
			  throw new CryptoException("DATA UNAVAILABLE IN STORE", 2);
        }
        return null;
 	}
 	
 
	    /**
	     * Unlike the read methods, a missing field or a non-Database throws here. A false result
	     * from exportFile also becomes code 2.
	     */
	    public void exportField(DatabaseInfo drec, String label, File dst)
			throws CryptoException {
 	byte[] digest;

	    if (session.isDeleted())
	        throw new CryptoException("DataBase has been removed", 2);
				if (disposed)
        		throw new CryptoException("DataBase has been disposed", 2);

	if (drec instanceof Database) {
    		  DataField rec = ((Database)drec).findDataField(label);
    		  if (rec == null)
    				throw new CryptoException("Data field not found", 2);
			 
			  digest = rec.getDigest();
			  if (!backend.exportFile(drec, label, digest, dst)) {
				  throw new CryptoException("Unable to write data from store", 2);
				}
 		} else
            throw new CryptoException("Wrong RecordInterface type cast", 1);
 	}
 	
	    /**
	     * The backend holds the encrypted bytes, which owner decrypts. Decryption failures are
	     * wrapped with code 1, and a missing field gives null.
	     */
	    public byte[] readDecrypted(Transformer owner,
                           DatabaseInfo drec, String label)
			throws CryptoException {
    	byte[] digest;

        if (session.isDeleted())
            throw new CryptoException("DataBase has been removed", 2);
		if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);

		if (drec instanceof Database) {
    		  DataField rec = ((Database)drec).findDataField(label);
    		  if (rec == null)
    			return null;
			 
			  digest = rec.getDigest();
			  byte[] data =  backend.load(drec, label, digest);
		      if (data != null) {
				try {
					return owner.decrypt(data);
				} catch (Exception e) {
					throw new CryptoException(e, 1);
				}
			  }
			  throw new CryptoException("DATA UNAVAILABLE IN STORE", 2);
        }
        return null;
    }
    
    /**
     * Decrypts from the backend's file for the recorded digest into dst and returns
     * decryptFileTo's result. It gives false for a missing field or a non-Database.
     */
    public boolean decryptToFile(Transformer owner,
                           DatabaseInfo drec, String label, File dst)
			throws CryptoException {
    	byte[] digest;

        if (session.isDeleted())
            throw new CryptoException("DataBase has been removed", 2);
		if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);

		if (drec instanceof Database) {
    		  DataField rec = ((Database)drec).findDataField(label);
    		  if (rec == null)
    			return false;
			 
			  digest = rec.getDigest();
			  File data =  backend.findFile(drec, label, digest);
		      if (data != null) {
				try {
					return owner.decryptFileTo(data, dst);
				} catch (Exception e) {
					throw new CryptoException(e, 1);
				}
			  }
			  throw new CryptoException("DATA UNAVAILABLE IN STORE", 2);
        }
        return false;
    }

    public void writeEncrypted(Transformer owner, DatabaseInfo drec,
                          String label, byte[] data) throws CryptoException {
        byte[] old = null;
        synchronized(session) {

            if (session.isDeleted())
                        throw new CryptoException("DataBase has been removed", 2);

            if (disposed)
                    throw new CryptoException("DataBase has been disposed", 2);

            if (owner.isReadOnly()) 
		    throw new CryptoException("Access is read only", 2);
					
      		if (drec instanceof Database) {
      		  try {
	  	          // The old digest is read before anything changes, so it can be released after
	  	          // the new bytes are in place.
	  	          DataField rec = ((Database)drec).findDataField(label);
	  	          if (rec != null)
	    	          old = rec.getDigest();
	  	          // The digest covers the encrypted bytes, so it names exactly what the backend
	  	          // stores and what writeVerified and repairField later check.
	  	          byte[] sdata = owner.encrypt(data);
			  MessageDigest md = MessageDigest.getInstance("MD5");
			  md.update(Utf8Bytes.toBytes(drec.getName()));
	          md.update(label.getBytes("UTF-16BE"));
			  md.update(sdata);
			    byte[] ndigest = md.digest();
			    backend.storeData(drec, label, sdata, ndigest);
			    ((Database)drec).putDataField(owner, label,
                          ndigest,
                          sdata.length);
			  // The previous digest is handed to deleteData only after the new data is stored and
			  // the field updated, and only when it differs. Rewriting identical bytes passes
			  // nothing.
			  if ((old != null) && !Bytes.equal(old, ndigest)) {
			    backend.deleteData(drec.getName(), label, old);
			  }
		          markDirty();
			  if (records.containsKey(drec.getName())) {
			    DataBaseSaver.getInstance().save(session);
                                session.notifyListeners(new DatabaseEvent(session,
                                                DatabaseEvent.DATAFIELD_VALUE_CHANGED, this, drec, label, false));
            		}
              } catch (Exception e) {
                throw new CryptoException(e, 1);
              }
			}
        }
    }


	 /**
	  * Streams the file instead of loading it whole. The encrypted bytes go through a temp file
	  * that File.createTempFile makes in the default temp directory, and that file is then handed
	  * to storeFile.
	  */
	 public void importFile(Transformer owner, DatabaseInfo drec,
                          String label, File data) throws CryptoException {
        byte[] old = null;
        synchronized(session) {

        if (owner.isReadOnly()) 
		    throw new CryptoException("Access is read only", 2);
        if (disposed)
            throw new CryptoException("DataBase has been disposed", 2);
			
		if (drec instanceof Database) {
					
    		try {        
			  DataField rec = ((Database)drec).findDataField(label);
	  	      if (rec != null)
	    	        old = rec.getDigest();
				
			  FileInputStream in = new FileInputStream(data);
			  InputStream in2 = owner.wrapEncrypt(in);
			  
			  File tf = File.createTempFile("value", "dbd");
			  FileOutputStream out = new FileOutputStream(tf);
			  OutputStream out2 = new BufferedOutputStream(out);

	            MessageDigest md = MessageDigest.getInstance("MD5");
	            md.update(Utf8Bytes.toBytes(drec.getName()));
                    md.update(label.getBytes("UTF-16BE"));	

			  // Copies in chunks of up to 32768 bytes. The digest and size are built in the same
			  // pass that writes the temp file.
			  byte[] buffer = new byte[32768];
			  int size = 0;
			  int count;
			  // read returns -1 at end of stream; a zero-length read is skipped and the loop goes
			  // on. The digest and size both cover the bytes after wrapEncrypt, which are the
			  // bytes written to the temp file.
			  do {
				count = in2.read(buffer);
				if (count > 0) {
				  md.update(buffer, 0, count);
				  out2.write(buffer, 0, count);
				  size += count;
				}
			  } while (count >= 0);
						   
			  // The streams are closed before storeFile, so the backend sees a complete temp file.
			  out2.flush();
			  in2.close();
			  out2.close();
			  in.close();
			  out.close();
			  byte[] ndigest = md.digest();
			  backend.storeFile(drec, label, tf, ndigest);
			  ((Database)drec).putDataField(owner, label,
                          ndigest,
                          size);
							  
			  // As in writeEncrypted, the old payload is released only after the new one is stored
			  // and the field updated, and only if the digest changed.
			  if ((old != null) && !Bytes.equal(old, ndigest)) {
			    backend.deleteData(drec.getName(), label, old);
			  }
      		
	          markDirty();
			  if (records.containsKey(drec.getName())) {
                            session.notifyListeners(new DatabaseEvent(session,
                                                DatabaseEvent.DATAFIELD_VALUE_CHANGED, this, drec, label, false));
		        DataBaseSaver.getInstance().save(session);
			  }
			} catch (Exception e) {
				throw new CryptoException(e, 1);
			}
		    
        	} 
        }
    }
          
/**
 * Hands each field of db to backend.deleteData under db's name and the field's digest.
 * deleteRecord and putTombstone call it so a removed record's payloads are released.
 */
protected void copyFields(Database db) {
	Enumeration fields = db.getDataFields().elements();
	while (fields.hasMoreElements()) {
		DataField ed = (DataField)fields.nextElement();
		backend.deleteData(db.getName(), ed.getName(), ed.getDigest());
	}
}

/**
 * Fields match on name and digest together. A dest field "a" at digest D1 against src "a" at D2 is
 * handed to deleteData; if both are at D1 it is skipped.
 */
protected void copyMissingFields(Database dest, Database src) {
	Hashtable srcTable = new Hashtable();
	Enumeration fields = src.getDataFields().elements();
	while (fields.hasMoreElements()) {
		DataField ed = (DataField)fields.nextElement();
		// The key joins the label and the Base64 digest with a colon, so a field matches only when
		// both agree.
		srcTable.put(ed.getName() + ":" + Base64.encode(ed.getDigest()), ed);
	}
	fields = dest.getDataFields().elements();
	while (fields.hasMoreElements()) {
		DataField ed = (DataField)fields.nextElement();
		if (!srcTable.containsKey(ed.getName() + ":" + Base64.encode(ed.getDigest())))
			backend.deleteData(dest.getName(), ed.getName(), ed.getDigest());
	}
}

	public boolean containsEntry(String pwCheck) {
		return store.getCache().containsKey(pwCheck);
	}
	
	// implements hash calculation algorithms
	
	public byte[] getHash() {
		// Recomputes when no hash exists yet or statsStale is set. updateHash also refreshes size.
		if ((hash == null) || statsStale)
			updateHash();
		return hash;
	}
	
	public long getSize() {
		if (statsStale)
			updateHash();
		return size;
	}
	
	public byte[] getValidHash() {
		if ((validHash == null) || hashStale)
			updateStats();
		return validHash;
	}
	
	public byte[] getMediaHash() {
		if ((mediaHash == null) || hashStale)
			updateStats();
		return mediaHash;
	}
	
	public long getValidSize() {
		if (hashStale)
			updateStats();
		return validSize;
	}
	
	/**
	 * Returns whatever updateStats last stored without checking hashStale. That value is 0 before
	 * the first run.
	 */
	public long getTotalSize() {
		return validSize;
	}
	
	public long getMediaSize() {
		if (hashStale)
			updateStats();
		return mediaSize;
	}
	
	/**
	 * getHash and getSize both come here, so one call rebuilds both values that statsStale guards.
	 */
	private void updateHash() {
		statsStale = false;
		computeSize();
		computeHash();
	}
	
	/**
	 * Each field costs a backend hasData call through isFieldValid, twice for media fields in a
	 * database named photos.
	 */
	private void updateStats() {
		hashStale = false;
		computeValidHash();
		computeMediaHash();
		computeTotalSize();
		computeMediaSize();
	}
	
	/**
	 * Adds up each record's getTotalSize. No records gives 0.
	 */
	public void computeSize() {
		long result = 0;
		Enumeration dbs = records.elements();
		while (dbs.hasMoreElements()) {
			result += ((Database)dbs.nextElement()).getTotalSize();
		}
		size = result;
	}
	
	/**
	 * The input order is fixed: base signature, then access signatures, record data, tombstone
	 * signatures. The result changes with any of these, so code that mutates them must set
	 * statsStale.
	 */
	public void computeHash() {
    	// Each record adds its getData() bytes rather than a field digest, so metadata changes
    	// reach the hash.
    	DigestBuilder md = new DigestBuilder(8);
		md.update(getSignature());
	  	Enumeration accesses = store.getCache().elements();
    	while(accesses.hasMoreElements()) {
      		byte[] hash = ((BaseAccess)accesses.nextElement()).getSignature();
			md.update(hash);
    	}
	  	accesses = records.elements();
    	while(accesses.hasMoreElements()) {
      		byte[] hash = ((Database)accesses.nextElement()).getData();
			md.update(hash);
    	}
	  	accesses = tombstones.elements();
    	while(accesses.hasMoreElements()) {
      		byte[] hash = ((TombstoneEntry)accesses.nextElement()).getSignature();
			md.update(hash);
    	}
		hash = md.digest();
	}
	
	/**
	 * Only fields the backend currently holds contribute their digests. A database with nothing
	 * stored digests no input at all.
	 */
	private void computeValidHash() {
    	DigestBuilder md = new DigestBuilder(8);
		Enumeration accesses = records.elements();
    	while(accesses.hasMoreElements()) {
		  Database record = (Database)accesses.nextElement();
			Enumeration fields = record.listDataFields();
    		while(fields.hasMoreElements()) {
      			DataField rec = (DataField)fields.nextElement();
      		    	if (isFieldValid(record, rec.getName()))
				md.update(rec.getDigest());
			}
    	}
		validHash = md.digest();
	}
	
	/**
	 * Only a database named "photos" contributes, and only its valid "screen_image" and
	 * "thumb_image" fields. Any other database gets the digest of no input.
	 */
	private void computeMediaHash() {
    	DigestBuilder md = new DigestBuilder(8);
		if ("photos".equals(getName())) {
			Enumeration accesses = records.elements();
    		while(accesses.hasMoreElements()) {
				Database record = (Database)accesses.nextElement();
				Enumeration fields = record.listDataFields();
	    		while(fields.hasMoreElements()) {
    	  			DataField rec = (DataField)fields.nextElement();
    	  		    if (("screen_image".equals(rec.getName()) ||
	    	  		    	"thumb_image".equals(rec.getName()))&&
	    	  				isFieldValid(record, rec.getName()))
					md.update(rec.getDigest());
				}
    		}
		}
		mediaHash = md.digest();
	}
  
	/**
	 * Adds up each record's getAccessibleSize into validSize, which getValidSize and getTotalSize
	 * return.
	 */
	private void computeTotalSize() {
		long result = 0;
		Enumeration dbs = records.elements();
		while (dbs.hasMoreElements()) {
			result += ((Database)dbs.nextElement()).getAccessibleSize();
		}
		validSize = result;
	}
	
	/**
	 * Same filter as computeMediaHash. For example, a photos record with a valid 2000-byte
	 * thumb_image, a valid 50000-byte screen_image and an invalid one gives 52000.
	 */
	private void computeMediaSize() {
		long result = 0;
		if ("photos".equals(getName())) {
			Enumeration accesses = records.elements();
    		while(accesses.hasMoreElements()) {
				Database record = (Database)accesses.nextElement();
				Enumeration fields = record.listDataFields();
	    		while(fields.hasMoreElements()) {
    	  			DataField rec = (DataField)fields.nextElement();
    	  		    if (("screen_image".equals(rec.getName()) ||
	    	  		    	"thumb_image".equals(rec.getName()))&&
	    	  				isFieldValid(record, rec.getName()))
							result += rec.getSize();
					else
						continue;
				}
			}
			mediaSize = result;
		} else
			mediaSize = 0;
	}
  
    /**
     * Clears the backend under the session lock without touching records or tombstones.
     */
    protected void clearBackend() {
        synchronized(session) {
          backend.clear();
        }
    }
    
    /**
     * Every field digest is handed to deleteData before the records are dropped. Afterwards the read
     * and write methods throw "disposed" or return false, and size() is 0.
     */
    protected void dispose() {
        synchronized(session) {
    		Enumeration accesses = records.elements();
        	while(accesses.hasMoreElements()) {
        		Database record = (Database)accesses.nextElement();
		        Enumeration fields = record.listDataFields();
	    	    while(fields.hasMoreElements()) {
      				DataField ed = (DataField)fields.nextElement();
					backend.deleteData(record.getName(), ed.getName(), ed.getDigest());
	    	    }
    	    }
			// Tombstones and access entries are kept. backend.clear runs after the per-field
			// deletes.
			disposed = true;
			records.clear();
			backend.clear();
        }
    }
	
	/**
	 * Used when the record set itself changes, because both cache groups read records.
	 */
	protected void markDirty() {
		statsStale = true;
		hashStale  = true;
	}
	
	protected void pruneBackend() {
		// Each item is {record name, field label, Base64 digest}. Items matching a current field's
		// digest are left alone. Items for an unknown record, an unknown field or a different
		// digest are handed to deleteData.
		Vector keys = backend.listItems();
		// listItems runs before the lock is taken. Only the first pass runs under it.
		synchronized(session) {
		for (int i = 0; i< keys.size(); i++) {
			String[] item = (String[])keys.elementAt(i);
			String drec = item[0];
			String label = item[1];
      		byte[] data = Base64.decode(item[2]);

      		Database record = (Database)records.get(drec);
 			if (record == null) {
    				backend.deleteData(drec, label, data);
				continue;
		}	
			
	  	DataField rec = record.findDataField(label);
	  	if (rec == null) {
      		  backend.deleteData(record.getName(), label, data);
	    	  continue;
	  	}
	  	// Every item is compared with the single digest the field records now, so superseded
	  	// copies of a live field are deleted too.
	  	if (!Bytes.equal(data, rec.getDigest())) {
    	  	  backend.deleteData(record.getName(), label, data);
	    	  continue;
	  	}		  
		}
		}

		// This pass requires the backend to be a LocalFileStore; any other FileStore throws
		// ClassCastException here. Journal entries are kept only when their bucket, name and
		// digest match a current field.
		DiskCache items = ((LocalFileStore)backend).getJournal();

		// This journal pass runs outside the session lock.
		Enumeration en = items.keys();
		
		while (en.hasMoreElements()) {
      		StoreKey item = (StoreKey)en.nextElement();
    			String drec = item.getBucket();
                    String label = item.getName();
                    byte[] data = item.getDigest();
                    Database record = (Database)records.get(drec);
                    if (record == null) {
			// Unlike the first pass, stale journal keys are removed from the journal itself and
			// are not passed to deleteData.
			items.remove(item);
                        continue;
                    }	
			
		    DataField rec = record.findDataField(label);
		    if (rec == null) {
      		      items.remove(item);
                      continue;
		    }
		    if (!Bytes.equal(data, rec.getDigest())) {
    	  	      items.remove(item);
                      continue;
		    }
    	}
}
	
	
}
