package app.store;

import java.util.Enumeration;
import java.util.Vector;

import app.util.Base64;
import app.util.RandomIds;

/**
 * A record of a base: uid, type, revision, history id and signature, with its encrypted text
 * fields (Record) and its data fields (DataField).
 */
public class Database implements DatabaseInfo {
	private BaseFile lock;
	private RecordDatabase base;
	private String uid, type;
	private int revision;
	private String history;
	private byte[] signature;
	private Vector fields, blocks;

	public Database(RecordDatabase base, Transformer owner, String type) throws Exception {
		this.lock=base.getSession();
		this.base=base;
		this.uid=RandomIds.generate(24);
		this.type=type;
		revision = 0;
		history="";
		fields = new Vector();
		blocks = new Vector();
		sign(owner);
	}

	public Database(RecordDatabase base, String uid, String type, int revision, String history, byte[] signature) {
		this.lock = base.getSession();
		this.base=base;
		this.uid=uid;
		this.type=type;
		this.revision=revision;
		this.history=history;
		this.signature=signature;

		fields = new Vector();
		blocks = new Vector();
	}

	/**
	 * Takes c's vectors themselves rather than copies, so later changes to either catalog show in
	 * both.
	 */
	public void copyFrom(Database c) {
		synchronized(lock) {
			revision=c.getRevision();
			history=c.getHistory();
			signature=c.getData();
			fields=c.getFields();
			blocks=c.getDataFields();
		}
	}

	public String getName() {
		return uid;
	}

	public String getToken() {
		return type;
	}

	public int getRevision() {
		return revision;
	}

	public String getHistory() {
		return history;
	}

	public byte[] getData() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature=signature;
	}

	/**
	 * Signs uid, type, revision and every field with the owner's base key.
	 */
	private void sign(Transformer owner) throws Exception {
		StringBuffer text=new StringBuffer(uid+":"+type+":"+revision);
		for (int i=0; i<fields.size(); i++) {
			Record r=(Record)fields.elementAt(i);
			text.append(":"+r.getName()+"="+Base64.encode(r.getData()));
		}
		for (int i=0; i<blocks.size(); i++) {
			DataField b=(DataField)blocks.elementAt(i);
			text.append(":"+b.getName()+"="+Base64.encode(b.getDigest())+"/"+b.getSize());
		}
		setSignature(owner.sign(text.toString()));
	}

	/**
	 * Drops the text field contents from memory.
	 */
	protected void clearContent() {
		synchronized(lock) {
			fields=new Vector();
		}
	}

	// ----- text field management -----

	/**
	 * Put a text field
	 */
	public void putField(Transformer owner, RecordDatabase base, String name, byte[]data) throws Exception {
		synchronized(lock) {
			Record r=findField(name);
			if (r==null) {
				addField(new Record(lock, name, data));
				history="";
				revision++;
				sign(owner);
				return;
			}
			if (r.updateData(data)) {
				history="";
				revision++;
				sign(owner);
				return;
			}
		}
	}

	public byte[] getFieldData(String name) {
		Record r=findField(name);
		if (r!=null) {
			return r.getData();
		} else {
			return null;
		}
	}

	public Record findField(String name) {
		synchronized(lock) {
			for (int i=0; i<fields.size(); i++) {
				Record r=(Record)fields.elementAt(i);
				if (r.getName().equals(name)) return r;
			}
			return null;
		}
	}

	public boolean hasField(String name) {
		synchronized(lock) {
			for (int i=0; i<fields.size(); i++) {
				Record r=(Record)fields.elementAt(i);
				if (r.getName().equals(name)) return true;
			}
			return false;
		}
	}

	/**
	 * Keeps fields in descending name order by inserting before the first smaller name: adding
	 * "b" to [c, a] gives [c, b, a]. Names already present are ignored.
	 */
	public void addField(Record r) {
		synchronized(lock) {
			String n=r.getName();
			if (!hasField(n)) {
				int i;
				for (i=0; i<fields.size(); i++) {
					Record r2=(Record)fields.elementAt(i);
					if (r2.getName().compareTo(n)<0) {
						fields.insertElementAt(r, i);
						return;
					}
				}
				fields.addElement(r);
			}
		}
	}

	/**
	 * List all fields
	 */
	public Enumeration listFields() {
		return fields.elements();
	}

	// ----- block management -----

	public Enumeration listDataFields() {
		return blocks.elements();
	}

	protected Vector getFields() {
		return fields;
	}

	protected Vector getDataFields() {
		return blocks;
	}

	public DataField findDataField(String name) {
		synchronized(lock){
			for (int i=0; i<blocks.size(); i++) {
				DataField x=(DataField)blocks.elementAt(i);
				if (x.getName().equals(name)) return x;
			}
			return null;
		}
	}

	public boolean hasDataField(String name) {
		synchronized(lock){
			for (int i=0; i<blocks.size(); i++) {
				DataField x=(DataField)blocks.elementAt(i);
				if (x.getName().equals(name)) return true;
			}
			return false;
		}
	}

	/**
	 * Same descending-name insertion as addField; a block whose name already exists is not added.
	 */
	public void addDataField(DataField b) {
		synchronized(lock) {
			String n=b.getName();
			if (!hasDataField(n)) {
				int i;
				for (i=0; i<blocks.size(); i++) {
					DataField d=(DataField)blocks.elementAt(i);
					if (d.getName().compareTo(n)<0) {
						blocks.insertElementAt(b, i);
						return;
					}
				}
				blocks.addElement(b);
			}
		}
	}

	/**
	 * The history is cleared and the revision bumped only when the block is new or update reports a
	 * change.
	 */
	public void putDataField(Transformer owner, String blockName, byte[] data, int size) throws Exception {
		synchronized(lock) {
			DataField b=findDataField(blockName);

			if (b==null) {
				addDataField(new DataField(lock, blockName, data, size));
				history="";
				revision++;
				sign(owner);
				return;
			}

			if (b.update(data, size)) {
				history="";
				revision++;
				sign(owner);
				return;
			}
		}
	}

	/**
	 * Needs a signature of at least four bytes; the first constructor leaves it null. Read
	 * big-endian.
	 */
	public int checksumWord() {
		return (signature[0] << 24)
			| ((signature[1] & 0xff) << 16)
			| ((signature[2] & 0xff) << 8)
			| (signature[3] & 0xff);
	}

	public int checksumValue() {
		return (signature[0] << 24)
			| ((signature[1] & 0xff) << 16)
			| ((signature[2] & 0xff) << 8)
			| (signature[3] & 0xff);
	}

	/**
	 * Sums as long so the total of many int sizes cannot overflow.
	 */
	public long getTotalSize() {
		long size=0;
		for (Enumeration i=listDataFields(); i.hasMoreElements(); ) {
			DataField b=(DataField)i.nextElement();
			size+=b.getSize();
		}
		return size;
	}

	/**
	 * Sums the sizes of the data fields whose blobs the base holds.
	 */
	public long getAccessibleSize() {
		long size=0;
		for (Enumeration i=listDataFields(); i.hasMoreElements(); ) {
			DataField b=(DataField)i.nextElement();
			if (base.isFieldValid(this, b.getName())) size+=b.getSize();
		}
		return size;
	}
}
