package app.store;

/**
 * Notified of every change of a file.
 */
public interface ChangeHandler {
	public void onEvent(DatabaseEvent event);
}
