/*
 * Journal key made of bucket, name and digest, compared by content. hashCode sums the three parts'
 * hashes, and equals checks the digests with Bytes.equal, so keys built from separate but equal
 * arrays match.
 */
package app.store;

import app.util.Bytes;

public class StoreKey {
	private String bucket, name;
	private byte[] digest;

	StoreKey(String bucket, String name, byte[] digest) {
		this.bucket=bucket;
		this.name=name;
		this.digest=digest;
	}

	public String getBucket() {
		return bucket;
	}
	public String getName() {
		return name;
	}
	public byte[] getDigest() {
		return digest;
	}

	public int hashCode() {
		return bucket.hashCode()+name.hashCode()+Bytes.hash(digest);
	}

	public boolean equals(Object o) {
		if (o==null) return false;
		if (!(o instanceof StoreKey)) return false;

		StoreKey k=(StoreKey)o;
		return (k.getBucket().equals(bucket)) && (k.getName().equals(name)) && (Bytes.equal(k.getDigest(), digest));
	}
}
