/*
 * Holds data bytes, a timestamp and a label, which RandomIds.generate(24) supplies when none is
 * given. readInt needs at least four data bytes and reads them big-endian, so 00 00 01 02 gives
 * 258.
 */
package app.store;

import app.util.RandomIds;

public class Ticket {
	private byte[] data;
	private String label;
	private long stamp;

	public Ticket(byte[]data, long ts) {
		this.data=data;
		this.stamp=ts;
		label = RandomIds.generate(24);
	}
	public Ticket(byte[]data, String label, long ts) {
		this.data=data;
		this.stamp=ts;
		this.label=label;
	}
	
	public String getLabel() {
		return label;
	}
	public byte[] getData() {
		return data;
	}
	public long getStamp() {
		return stamp;
	}
	public int readInt() {
		return (data[0] << 24)
			| ((data[1] & 0xff) << 16)
			| ((data[2] & 0xff) << 8)
			| (data[3] & 0xff);
	}
}
