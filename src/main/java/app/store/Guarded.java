/*
 * Holds a key and a cache under the BaseFile's monitor. invalidate clears the cache, drops the key
 * and marks the holder stale; from then on each getter calls context.unlock() under that monitor
 * until clearStale resets the flag.
 */
package app.store;

import java.util.Hashtable;

import app.util.crypto.CryptoSettings;

public class Guarded {
	private BaseFile context;
	private Hashtable cache;
	private CryptoSettings key;
	private boolean stale = false;

	public Guarded(BaseFile context, CryptoSettings key) {
		this.context=context;
		this.key=key;
		cache=new Hashtable();
	}

	public CryptoSettings getKey() {
		CryptoSettings k;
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

	public void invalidate() {
		synchronized(context) {
			stale=true;
			cache.clear();
			key=null;
		}
	}

	public void setKey(CryptoSettings key) {
		this.key=key;
	}

	protected void clearStale() {
		stale=false;
	}
}
