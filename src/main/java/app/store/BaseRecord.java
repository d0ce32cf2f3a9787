package app.store;

import java.util.Enumeration;
import java.util.Vector;

import app.util.Base64;
import app.util.RandomIds;

/**
 * A record of a base: uid, type, revision, history id and signature, with its encrypted text
 * fields (Record) and its data fields (DataField).
 */
public class BaseRecord implements DatabaseInfo {
	private BaseFile lock;
	private RecordDatabase base;
	private String uid, type;
	private int revision;
	private String tag;
	private byte[] checksum;
	private Vector records, blocks;

	public BaseRecord(RecordDatabase base, Transformer owner, String type) throws Exception {
		this.lock=base.getSession();
		this.base=base;
		this.uid=RandomIds.generate(24);
		this.type=type;
		revision = 0;
		tag="";
		records = new Vector();
		blocks = new Vector();
		sign(owner);
	}

	public BaseRecord(RecordDatabase base, String uid, String type, int revision, String tag, byte[] checksum) {
		this.lock = base.getSession();
		this.base=base;
		this.uid=uid;
		this.type=type;
		this.revision=revision;
		this.tag=tag;
		this.checksum=checksum;

		records = new Vector();
		blocks = new Vector();
	}

	/**
	 * Takes c's vectors themselves rather than copies, so later changes to either catalog show in
	 * both.
	 */
	public void copyFrom(BaseRecord c) {
		synchronized(lock) {
			revision=c.getCount();
			tag=c.getLabel();
			checksum=c.getData();
			records=c.getSignatures();
			blocks=c.getRecords();
		}
	}

	public String getName() {
		return uid;
	}

	public String getToken() {
		return type;
	}

	public int getCount() {
		return revision;
	}

	public String getLabel() {
		return tag;
	}

	public byte[] getData() {
		return checksum;
	}

	public void setChecksum(byte[] cs) {
		this.checksum=cs;
	}

	/**
	 * Signs uid, type, revision and every field with the owner's base key.
	 */
	private void sign(Transformer owner) throws Exception {
		StringBuffer text=new StringBuffer(uid+":"+type+":"+revision);
		for (int i=0; i<records.size(); i++) {
			Record r=(Record)records.elementAt(i);
			text.append(":"+r.getName()+"="+Base64.encode(r.getData()));
		}
		for (int i=0; i<blocks.size(); i++) {
			DataField b=(DataField)blocks.elementAt(i);
			text.append(":"+b.getName()+"="+Base64.encode(b.getDigest())+"/"+b.getSize());
		}
		setChecksum(owner.sign(text.toString()));
	}

	/**
	 * Drops the text field contents from memory.
	 */
	protected void clearContent() {
		synchronized(lock) {
			records=new Vector();
		}
	}

	// ----- record management -----

	/**
	 * Put a record
	 */
	public void addEntry(Transformer owner, RecordDatabase base, String name, byte[]data) throws Exception {
		synchronized(lock) {
			Record r=findSignature(name);
			if (r==null) {
				Record r2=new Record(lock, name, data);
				addSignature(r2);
				tag="";
				revision++;
				sign(owner);
				return;
			}
			if (r.updateData(data)) {
				tag="";
				revision++;
				sign(owner);
				return;
			}
		}
	}

	public byte[] getKeyData(String name) {
		Record r=findSignature(name);
		if (r!=null) {
			return r.getData();
		} else {
			return null;
		}
	}

	public Record findSignature(String name) {
		synchronized(lock) {
			for (int i=0; i<records.size(); i++) {
				Record r=(Record)records.elementAt(i);
				if (r.getName().equals(name)) return r;
			}
			return null;
		}
	}

	public boolean hasSignature(String name) {
		synchronized(lock) {
			for (int i=0; i<records.size(); i++) {
				Record r=(Record)records.elementAt(i);
				if (r.getName().equals(name)) return true;
			}
			return false;
		}
	}

	/**
	 * Keeps records in descending name order by inserting before the first smaller name: adding
	 * "b" to [c, a] gives [c, b, a]. Names already present are ignored.
	 */
	public void addSignature(Record r) {
		synchronized(lock) {
			String n=r.getName();
			if (!hasSignature(n)) {
				int i;
				for (i=0; i<records.size(); i++) {
					Record r2=(Record)records.elementAt(i);
					if (r2.getName().compareTo(n)<0) {
						records.insertElementAt(r, i);
						return;
					}
				}
				records.addElement(r);
			}
		}
	}

	/**
	 * List all records
	 */
	public Enumeration listSignatures() {
		return records.elements();
	}

	// ----- block management -----

	public Enumeration listRecords() {
		return blocks.elements();
	}

	protected Vector getSignatures() {
		return records;
	}

	protected Vector getRecords() {
		return blocks;
	}

	public DataField findRecord(String name) {
		synchronized(lock){
			for (int i=0; i<blocks.size(); i++) {
				DataField x=(DataField)blocks.elementAt(i);
				if (x.getName().equals(name)) return x;
			}
			return null;
		}
	}

	public boolean hasRecord(String name) {
		synchronized(lock){
			for (int i=0; i<blocks.size(); i++) {
				DataField x=(DataField)blocks.elementAt(i);
				if (x.getName().equals(name)) return true;
			}
			return false;
		}
	}

	/**
	 * Same descending-name insertion as addSignature; a block whose name already exists is not added.
	 */
	public void addRecord(DataField b) {
		synchronized(lock) {
			String n=b.getName();
			if (!hasRecord(n)) {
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
	 * The tag is cleared and the revision bumped only when the block is new or update reports a
	 * change.
	 */
	public void addRecordData(Transformer owner, String blockName, byte[] data, int size) throws Exception {
		synchronized(lock) {
			DataField b=findRecord(blockName);

			if (b==null) {
				DataField b2=new DataField(lock, blockName, data, size);

				addRecord(b2);
				tag="";
				revision++;
				sign(owner);
				return;
			}

			if (b.update(data, size)) {
				tag="";
				revision++;
				sign(owner);
				return;
			}
		}
	}

	/**
	 * Needs a checksum of at least four bytes; the first constructor leaves it null. Read
	 * big-endian.
	 */
	public int checksumWord() {
		return (checksum[0] << 24)
			| ((checksum[1] & 0xff) << 16)
			| ((checksum[2] & 0xff) << 8)
			| (checksum[3] & 0xff);
	}

	public int checksumValue() {
		return (checksum[0] << 24)
			| ((checksum[1] & 0xff) << 16)
			| ((checksum[2] & 0xff) << 8)
			| (checksum[3] & 0xff);
	}

	/**
	 * Sums as long so the total of many int sizes cannot overflow.
	 */
	public long getTotalSize() {
		long size=0;
		for (Enumeration i=listRecords(); i.hasMoreElements(); ) {
			DataField b=(DataField)i.nextElement();
			size+=(long)b.getSize();
		}
		return size;
	}

	/**
	 * Sums the sizes of the data fields whose blobs the base holds.
	 */
	public long getAccessibleSize() {
		long size=0;
		for (Enumeration i=listRecords(); i.hasMoreElements(); ) {
			DataField b=(DataField)i.nextElement();
			if (base.isFieldValid(this, b.getName())) size+=(long)b.getSize();
		}
		return size;
	}
}
