/*
 * Callbacks for when a BaseFile store is attached and detached.
 */
package app.store;

public interface Listener {
	public void onAttach(BaseFile store);
	public void onDetach(BaseFile store);
}
