package app.store;

import java.util.Hashtable;

import app.util.crypto.PublicSigningKey;

public class Guarded {
	private BaseFile context;
	private Hashtable cache;
	private PublicSigningKey key;
	private boolean stale = false;

	public Guarded(BaseFile context, PublicSigningKey key) {
		this.context=context;
		this.key=key;
		cache=new Hashtable();
	}

	/**
	 * While stale, the key and cache getters call context.unlock under the context monitor before
	 * reading.
	 */
	public PublicSigningKey getKey() {
		PublicSigningKey k;
		synchronized(context) {
			if (stale) {
				context.unlock();
			}
			k=key;
		}
		return k;
	}

	public Hashtable getCache() {
		Hashtable c;
		synchronized(context) {
			if (stale) {
				context.unlock();
			}
			c=cache;
		}
		return c;
	}

	/**
	 * Leaves the key null and cache empty until unlock restores them and clearStale is called.
	 */
	public void invalidate() {
		synchronized(context) {
			stale=true;
			cache.clear();
			key=null;
		}
	}

	public void setKey(PublicSigningKey key) {
		this.key=key;
	}

	protected void clearStale() {
		stale=false;
	}
}
