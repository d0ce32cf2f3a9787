package app.util.save;

import java.util.Vector;

/**
 * The savers of the program, flushed together before it exits.
 */
public class SaverRegistry {
    private static SaverRegistry instance;
    private Vector listeners = new Vector();

    /** Returns the one registry. */
    public static synchronized SaverRegistry getInstance() {
        if (instance == null) {
            instance = new SaverRegistry();
        }
        return instance;
    }

    /** Adds a saver. */
    public void addListener(SaveListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /** Lets every saver write what is pending, and waits for each. */
    public void saveAll() {
        Vector all = (Vector) listeners.clone();
        for (int i = 0; i < all.size(); i++) {
            SaveListener listener = (SaveListener) all.elementAt(i);
            listener.signal();
            listener.shutdown();
        }
    }
}
