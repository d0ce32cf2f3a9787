package app.util.focus;

import java.util.Vector;

/**
 * The dialogs shown at this moment that can be brought forward.
 */
public class ListenerRegistry {
    private static ListenerRegistry instance;
    private Vector targets = new Vector();

    /** Returns the one registry. */
    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    /** Adds a target; adding it again changes nothing. */
    public synchronized void addTarget(FocusTarget target) {
        if (!targets.contains(target)) {
            targets.addElement(target);
        }
    }

    /** Removes a target. */
    public synchronized void removeTarget(FocusTarget target) {
        targets.removeElement(target);
    }
}
