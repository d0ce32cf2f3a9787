package app.store;

/**
 * Tombstone entry
 */
public class TombstoneEntry {
	private String name;
	private byte[] signature;

	public TombstoneEntry(String name, byte[] signature) {
		this.name=name;
		this.signature=signature;
	}

	/**
	 * Builds the signature by signing name+"deleted"; throws when the transformer does not
	 * override sign.
	 */
	public TombstoneEntry(Transformer c, String name) throws Exception {
		this.name=name;
		sign(c);
	}

	public String getName() {
		return name;
	}
	
	public byte[] getSignature() {
		return signature;
	}
	
	private void sign(Transformer c) throws Exception {
		signature = c.sign(name+"deleted");
	}
}
