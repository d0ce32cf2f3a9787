package app.store;

import java.util.Enumeration;
import java.util.Vector;

public class Catalog {
	private Database2 lock;
	private int revision;
	private String tag;
	private byte[] checksum;
	private Vector records, blocks;

	public Catalog(Database2 lock) throws Exception {
		this.lock=lock;
		revision = 0;
		tag="";
		records = new Vector();
		blocks = new Vector();
	}

	public Catalog(Database2 lock, int revision, String tag, byte[] checksum) {
		this.lock = lock;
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
	public void copyFrom(Catalog c) {
		synchronized(lock) {
			revision=c.getRevision();
			tag=c.getTag();
			checksum=c.getChecksum();
			records=c.getRecords();
			blocks=c.getBlocks();
		}
	}

	public int getRevision() {
		return revision;
	}

	public String getTag() {
		return tag;
	}

	public byte[] getChecksum() {
		return checksum;
	}

	public void setChecksum(byte[] cs) {
		this.checksum=cs;
	}

	// ----- record management -----

	/**
	 * Put a record
	 */
	public void putRecord(String name, byte[]data) throws Exception {
		synchronized(lock) {
			Record r=findRecord(name);
			if (r==null) {
				Record r2=new Record(lock, name, data);
				addRecord(r2);
				tag="";
				revision++;
				return;
			}
			if (r.updateData(data)) {
				tag="";
				revision++;
				return;
			}
		}
	}

	public byte[] getRecordData(String name) {
		Record r=findRecord(name);
		if (r!=null) {
			return r.getData();
		} else {
			return null;
		}
	}

	public Record findRecord(String name) {
		synchronized(lock) {
			for (int i=0; i<records.size(); i++) {
				Record r=(Record)records.elementAt(i);
				if (r.getName().equals(name)) return r;
			}
			return null;
		}
	}

	public boolean hasRecord(String name) {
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
	public void addRecord(Record r) {
		synchronized(lock) {
			String n=r.getName();
			if (!hasRecord(n)) {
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
	public Enumeration listRecords() {
		return records.elements();
	}

	// ----- block management -----

	public Enumeration listBlocks() {
		return blocks.elements();
	}

	protected Vector getRecords() {
		return records;
	}

	protected Vector getBlocks() {
		return blocks;
	}

	public DataField findBlock(String name) {
		synchronized(lock){
			for (int i=0; i<blocks.size(); i++) {
				DataField x=(DataField)blocks.elementAt(i);
				if (x.getName().equals(name)) return x;
			}
			return null;
		}
	}

	public boolean hasBlock(String name) {
		synchronized(lock){
			for (int i=0; i<blocks.size(); i++) {
				DataField x=(DataField)blocks.elementAt(i);
				if (x.getName().equals(name)) return true;
			}
			return false;
		}
	}

	/**
	 * Same descending-name insertion as addRecord; a block whose name already exists is not added.
	 */
	public void addBlock(DataField b) {
		synchronized(lock) {
			String n=b.getName();
			if (!hasBlock(n)) {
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
	public void putBlock(String blockName, byte[] data, int size) throws Exception {
		synchronized(lock) {
			DataField b=findBlock(blockName);

			if (b==null) {
				DataField b2=new DataField(lock, blockName, data, size);

				addBlock(b2);
				tag="";
				revision++;
				return;
			}

			if (b.update(data, size)) {
				tag="";
				revision++;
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
	protected long totalSize() {
		long size=0;
		for (Enumeration i=listBlocks(); i.hasMoreElements(); ) {
			DataField b=(DataField)i.nextElement();
			size+=(long)b.getSize();
		}
		return size;
	}
}
