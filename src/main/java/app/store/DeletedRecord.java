package app.store;

/**
 * A tombstone as the file and the events carry it.
 */
public class DeletedRecord extends TombstoneEntry {

	public DeletedRecord(String uid, byte[] signature) {
		super(uid, signature);
	}

	public DeletedRecord(Transformer owner, String uid) throws Exception {
		super(owner, uid);
	}

	public String getUid() {
		return getName();
	}
}
