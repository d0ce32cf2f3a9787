package app.util.save;

/**
 * A saver that writes what is pending when the program asks for it.
 */
public interface SaveListener {
    /** Wakes the saver so that it writes what is pending and stops. */
    void signal();

    /** Waits until the saver has stopped. */
    void shutdown();
}
