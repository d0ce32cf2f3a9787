/*
 * Carries one change notice from a BaseFile or its bases to listeners: a type code, the file, and
 * a local flag. Depending on the constructor, it also holds a base, a changed item, a deleted
 * record or a message. The constructors differ only in which of these they fill, and the unset
 * ones stay null.
 */
package app.store;

public class DatabaseEvent {

	/**
	 * Codes are grouped by tens: 1 for bases, 10 to 12 for records, 20 and 21 for field values, 30
	 * for the whole file.
	 */
	public static final int DATABASE_ADDED = 1;

    public static final int RECORD_ADDED = 10;
    
    public static final int RECORD_DELETING = 11;

    public static final int RECORD_DELETED = 12;

	public static final int FIELD_VALUE_CHANGED = 20;

	public static final int DATAFIELD_VALUE_CHANGED = 21;

	public static final int BASEFILE_DISPOSED = 30;
	
	private BaseFile database;

	private int type;

	private RecordDatabase base;

	private DeletedRecord deletedRecord;

	private DatabaseInfo item;

	private String message;
	
	private boolean local;

	public DatabaseEvent(BaseFile database, int type, RecordDatabase base, DatabaseInfo item, boolean local) {
		super();
		this.database = database;
		this.type = type;
		this.base = base;
		this.item = item;
		this.local = local;
	}

	public DatabaseEvent(BaseFile database, int type, RecordDatabase base, DatabaseInfo item, String message, boolean local) {
		super();
		this.database = database;
		this.type = type;
		this.base = base;
		this.item = item;
		this.message = message;
		this.local = local;
	}

	public DatabaseEvent(BaseFile database, int type, RecordDatabase base, DeletedRecord deletedRecord, boolean local) {
		super();
		this.database = database;
		this.type = type;
		this.base = base;
		this.deletedRecord = deletedRecord;
		this.local = local;
	}

	public DatabaseEvent(BaseFile database, int type, RecordDatabase base, boolean local) {
		super();
		this.database = database;
		this.type = type;
		this.base = base;
		this.local = local;
	}

	public DatabaseEvent(BaseFile database, int type, boolean local) {
		super();
		this.database = database;
		this.type = type;
		this.local = local;
	}

	public BaseFile getDatabase() {
		return database;
	}

	public int getType() {
		return type;
	}

	public RecordDatabase getBase() {
		return base;
	}

	public DatabaseInfo getItem() {
		return item;
	}

	public DeletedRecord getDeletedRecord() {
		return deletedRecord;
	}
	
	public String getMessage() {
		return message;
	}

	public boolean isLocal() {
		return local;
	}

	/**
	 * Joins type name, base name, item name, message and local flag with colons, leaving a part
	 * empty when it is null. An unknown type code gives an empty first part, e.g. type 99 with
	 * nothing else set yields "::::false".
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();
		switch (type) {
			case DATABASE_ADDED:
				str.append("DATABASE_ADDED");
				break;
			case RECORD_ADDED:
				str.append("RECORD_ADDED");
				break;
			case RECORD_DELETING:
				str.append("RECORD_DELETING");
				break;
			case RECORD_DELETED:
				str.append("RECORD_DELETED");
				break;
			case FIELD_VALUE_CHANGED:
				str.append("FIELD_VALUE_CHANGED");
				break;
			case DATAFIELD_VALUE_CHANGED:
				str.append("DATAFIELD_VALUE_CHANGED");
				break;
			case BASEFILE_DISPOSED:
				str.append("BASEFILE_DISPOSED");
				break;
		}
		str.append(":");
		if (base != null) {
			str.append(base.getName());
		}
		str.append(":");
		if (item != null) {
			str.append(item.getName());
		}
		str.append(":");
		if (message != null) {
			str.append(message);
		}
		str.append(":");
		str.append(local);
		return str.toString();
	}
	
}
