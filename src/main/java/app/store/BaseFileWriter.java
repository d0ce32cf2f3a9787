package app.store;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import app.util.Base64;

/**
 * This class provides the streaming mechanism for generating the XML
 * base file format.
 * <p>
 * Following is a definition of the xml fileformat used by this database and
 * files.<br>
 * <code>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;<br>
 *     <br>
 * &lt;basefile pbkey="[BASE64ENCODEDPUBLICKEY]"&gt;<br>
 *     <br>
 * &nbsp;&nbsp;&lt;access name="[ACCOUNTNAME]" pwcheck="[PASSWORDCHECK]" pvkey="[BASE64ENCODEDEADPRIVATEKEY]" signature="[BASE64ENCODEDSIGNATURE]"/&gt;<br>
 *     <br>
 * &nbsp;&nbsp;&lt;base name="[BASENAME]" pbkey="[BASE64ENCODEDBASEPUBLICKEY]" signature="[BASE64ENCODEDSIGNATURE]"&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;access name="[ACCOUNTNAME]" pwcheck="[PASSWORDCHECK]" encryption_key="[BASE64ENCODEDENCRYPTIONKEY]" pvkey="[BASE64ENCODEDPRIVATEKEY, OPTIONAL]" signature="[BASE64ENCODEDSIGNATURE]"/&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;content&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;record uid="[UNIQUEID]" type="[RECORDTYPE]" revision="[REVISIONNUMBER]" history="[HISTORYID]" signature="[BASE64ENCODEDSIGNATURE]"&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;field name="[FIELDNAME]"&gt;[BASE64ENCODEDDATA]&lt;/field&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;datafield name="[DATAFIELDNAME]" digest="[BASE64ENCODEDDIGEST]" size="[DATAFIELDSIZE]"/&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;/record&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;/content&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;deleted&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;record uid="[UNIQUEID]" signature="[BASE64ENCODEDSIGNATURE]"/&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;/deleted&gt;<br>
 * &nbsp;&nbsp;&lt;/base&gt;<br>
 *     <br>
 * &lt;/basefile&gt;<br>
 * </code>
 * <p>
 * Many threads may not be operating on the class instance concurrently
 * unless they are only writting to thread safe methods.
 */
public class BaseFileWriter {

  /**
   * Supplies the root public key and is also the lock held while each record is written.
   */
  private StoreConfig keyStore;
  
  /**
   * Base entries are keyed by name and access entries by password check; in both tables the first
   * entry added for a key is kept.
   */
  private Hashtable baseEntries;
  private Hashtable accessEntries;

  /**
   * When this is non-null, the file holds only a disposed element and no access or base entries.
   */
  private byte[] disposedSignature;

  /**
   * Create instance of writer.
   * @param keyStore reference to the keystore used for the file
   */
  public BaseFileWriter(StoreConfig keyStore) {
    this.keyStore = keyStore;
    this.baseEntries = new Hashtable();
    this.accessEntries = new Hashtable();
  }
  
  /**
   * Set the disposed signature content.
   * <p>
   * When a disposed signature is set, the rest of the file content is not
   * written.
   * 
   * @param signature disposed signature
   */
  public void setDisposedSignature(byte[] signature) {
    disposedSignature = signature;
  }

  /**
   * Add a top level access entry.
   * @param access access entry
   */
  public synchronized void addAccess(AccessEntry access) {
    // A second access with the same password check is ignored, not replaced.
    if (!accessEntries.containsKey(access.getPasswordCheck())) {
      accessEntries.put(access.getPasswordCheck(), access);
    }
  }
  
  /**
   * Add a base node.
   * @param name base name
   * @param publicKey base public key
   * @param signature base signature
   */
  public synchronized void addBase(String name, String publicKey, String signature) {
    // A repeated name keeps the first key and signature; the new values are dropped.
    if (!baseEntries.containsKey(name)) {
      baseEntries.put(name, new BaseEntry(name, publicKey, signature));
    }
  }
  
  /**
   * Add an access to a base node.
   * @param basename name of node
   * @param access access entry
   */
  public void addBaseAccess(String basename, PasswordEntry access) {
    // The base must already be added with addBase; otherwise the access is dropped without notice.
    // The same applies to records and deletions below.
    BaseEntry baseEntry = (BaseEntry) baseEntries.get(basename);
    if (baseEntry!=null) {
      baseEntry.addAccess(access);
    }
  }
  
  /**
   * Add a record to a base node.
   * @param basename name of node
   * @param record record entry
   */
  public void addBaseRecord(String basename, RecordEntry record) {
    BaseEntry baseEntry = (BaseEntry) baseEntries.get(basename);
    if (baseEntry!=null) {
      baseEntry.addRecord(record);
    }
  }
  
  /**
   * Add a deleted record to a base node.
   * @param basename name of node
   * @param record record entry
   */
  public void addBaseDeletedRecord(String basename, DeletedRecord record) {
    BaseEntry baseEntry = (BaseEntry) baseEntries.get(basename);
    if (baseEntry!=null) {
      baseEntry.addDeletedRecord(record);
    }
  }
  
  /**
   * Write added file entries to stream.
   * @param out stream to write to
   */
  public void write(OutputStream out) {
    // PrintWriter does not throw on I/O errors. Closing it also closes out.
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    writeDocument(writer);
    writer.flush();
    writer.close();
  }
  
  private void writeDocument(PrintWriter out) {
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println();
    String pub = Base64.encode(keyStore.getKeys().getPublicKey());
    out.println("<basefile pbkey=\"" + pub + "\">");
    // The disposed branch replaces all access and base output; only the root element encloses it.
    if (disposedSignature!=null) {
      out.println("  <disposed signature=\"" + Base64.encode(disposedSignature) + "\"/>");
    } else {
      // Hashtable enumeration order is unspecified, so the order of elements in the file can vary
      // between runs.
      Enumeration enu = accessEntries.elements();
      while (enu.hasMoreElements()) {
        AccessEntry entry = (AccessEntry) enu.nextElement();
        writeAccess(entry, out);
      }
      enu = baseEntries.elements();
      while (enu.hasMoreElements()) {
        BaseEntry entry = (BaseEntry) enu.nextElement();
        writeBase(entry, out);
      }
    }
    out.println("</basefile>");
  }
  
  private void writeAccess(AccessEntry access, PrintWriter out) {
    String name = DatabaseWriter.escape(access.getName());
    String pwcheck = access.getPasswordCheck();
    String pvkey = Base64.encode(access.getPrivateKey());
    String signature = Base64.encode(access.getSignature());
    out.println("  <access name=\"" + name + "\" pwcheck=\"" + pwcheck + "\" pvkey=\"" + pvkey + "\" signature=\"" + signature + "\"/>");
  }
  
  private void writeBase(BaseEntry base, PrintWriter out) {
    String name = DatabaseWriter.escape(base.getName());
    String pbkey = base.getPublicKey();
    String signature = base.getSignature();
    out.println("  <base name=\"" + name + "\" pbkey=\"" + pbkey + "\" signature=\"" + signature + "\">");
    Enumeration enu = base.getAccesses();
    while (enu.hasMoreElements()) {
      PasswordEntry access = (PasswordEntry) enu.nextElement();
      writeBaseAccess(access, out);
    }
    // The content and deleted elements are always written, even when they are empty.
    out.println("    <content>");
    enu = base.getRecords();
    while (enu.hasMoreElements()) {
      RecordEntry record = (RecordEntry) enu.nextElement();
      writeRecord(record, out);
    }
    out.println("    </content>");
    out.println("    <deleted>");
    enu = base.getDeletions();
    while (enu.hasMoreElements()) {
      DeletedRecord deleted = (DeletedRecord) enu.nextElement();
      writeDeletedRecord(deleted, out);
    }
    out.println("    </deleted>");
    out.println("  </base>");
  }
  
  private void writeBaseAccess(PasswordEntry access, PrintWriter out) {
    String name = DatabaseWriter.escape(access.getName());
    String pwcheck = access.getPasswordCheck();
    String encryptionKey = Base64.encode(access.getEncryptionKey());
    byte[] pvkeybuf = access.getPrivateKey();
    String signature = Base64.encode(access.getSignature());
    // The pvkey attribute is left out entirely when the access has no private key.
    if (pvkeybuf != null) {
      String pvkey = Base64.encode(pvkeybuf);
      out.println("    <access name=\"" + name + "\" pwcheck=\"" + pwcheck 
          + "\" encryption_key=\"" + encryptionKey + "\" pvkey=\"" + pvkey + "\" signature=\"" + signature + "\"/>");
    } else {
      out.println("    <access name=\"" + name + "\" pwcheck=\"" + pwcheck 
          + "\" encryption_key=\"" + encryptionKey + "\" signature=\"" + signature + "\"/>");
    }
  }
  
  private void writeRecord(RecordEntry record, PrintWriter out) {
    // hold the key store lock while writing the record
    synchronized (keyStore) {
      String uid = DatabaseWriter.escape(record.getUid());
      String type = record.getType();
      int revision = record.getRevision();
      String history = record.getHistory();
      String signature = Base64.encode(record.getSignature());
      out.println("      <record uid=\"" + uid + "\" type=\"" + type + "\" revision=\"" 
          + revision + "\" history=\"" + history + "\" signature=\"" + signature + "\">");
      Enumeration enu = record.getFields();
      while (enu.hasMoreElements()) {
        FieldEntry field = (FieldEntry) enu.nextElement();
        writeField(field, out);
      }
      enu = record.getDataFields();
      while (enu.hasMoreElements()) {
        DataFieldEntry datafield = (DataFieldEntry) enu.nextElement();
        writeDataField(datafield, out);
      }
      out.println("      </record>");
    }
  }
  
  private void writeDeletedRecord(DeletedRecord record, PrintWriter out) {
    String uid = DatabaseWriter.escape(record.getUid());
    String signature = Base64.encode(record.getSignature());
    // Deleted records carry only uid and signature, with no type, revision or fields.
    out.println("      <record uid=\"" + uid + "\" signature=\"" + signature + "\"/>");
  }
  
  private void writeField(FieldEntry field, PrintWriter out) {
    String name = field.getName();
    byte[] valueraw = field.getValue();
    String value = Base64.encode(valueraw);
    out.println("        <field name=\"" + name + "\">" + value + "</field>");
  }
  
  private void writeDataField(DataFieldEntry field, PrintWriter out) {
    String name = field.getName();
    String digest = Base64.encode(field.getDigest());
    // The size is written as a plain decimal int.
    int size = field.getSize();
    out.println("        <datafield name=\"" + name + "\" digest=\"" + digest + "\" size=\"" + size + "\"/>");
  }
  
  /**
   * Access, record and delete entries of one base node.
   */
  class BaseEntry {
    
    private String name;
    private String publicKey;
    private String signature;
    
    private Hashtable accesses;
    private Hashtable records;
    private Hashtable deletions;
    
    /**
     * Create instance of store.
     * @param name base name
     * @param publicKey base public key
     * @param signature base signature
     */
    public BaseEntry(String name, String publicKey, String signature) {
      this.name = name;
      this.publicKey = publicKey;
      this.signature = signature;
      this.accesses = new Hashtable();
      this.records = new Hashtable();
      this.deletions = new Hashtable();
    }
    
    /**
     * Get the base name.
     * @return base name
     */
    public String getName() {
      return this.name;
    }

    /**
     * Get the public key.
     * @return base public key
     */
    public String getPublicKey() {
      return this.publicKey;
    }

    /**
     * Get the base signature.
     * @return base signature
     */
    public String getSignature() {
      return this.signature;
    }

    /**
     * Add an access entry. If an entry already exists for the password check
     * of the access passed it is not added.
     * @param access access to add
     */
    public synchronized void addAccess(PasswordEntry access) {
      if (!accesses.containsKey(access.getPasswordCheck())) {
        accesses.put(access.getPasswordCheck(), access);
      }
    }
    
    /**
     * Add a record entry. If an entry already exists for the uid of the 
     * record passed or a delete entry exists for the uid it is not added.
     * @param record record to add
     */
    public synchronized void addRecord(RecordEntry record) {
      // A uid that is already deleted is refused, so a deletion wins in either order: add then
      // delete removes the record, and delete then add ignores it.
      if (!(records.containsKey(record.getUid())
          ||deletions.containsKey(record.getUid()))) {
        records.put(record.getUid(), record);
      }
    }
    
    /**
     * Add a delete record entry. If a delete entry already exists for the 
     * uid of the record passed it is not added. If a record entry exists
     * for the record uid then it is removed and the delete added.
     * @param deleted record to add to delete list
     */
    public synchronized void addDeletedRecord(DeletedRecord deleted) {
      // A repeated deletion for the same uid changes nothing.
      if (!deletions.containsKey(deleted.getUid())) {
        deletions.put(deleted.getUid(), deleted);
        records.remove(deleted.getUid());
      }
    }
    
    /**
     * Accessor for an unordered set of access entries. 
     * @return access enumeration
     */
    public Enumeration getAccesses() {
      // The enumeration reads the live table rather than a copy.
      return accesses.elements();
    }
    
    /**
     * Accessor for an unordered set of record entries. 
     * @return records enumeration
     */
    public Enumeration getRecords() {
      return records.elements();
    }
    
    /**
     * Accessor for an unordered set of delete entries. 
     * @return deleted enumeration
     */
    public Enumeration getDeletions() {
      return deletions.elements();
    }
  }
}
