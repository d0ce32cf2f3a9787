package app.store;

/**
 * Notified when attached to or detached from a store.
 */
public interface Listener {
	public void onAttach(Database2 store);
	public void onDetach(Database2 store);
}
