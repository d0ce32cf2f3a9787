package app.util.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

/**
 * One Swing timer that refreshes every registered target several times a second.
 */
public class EventBus implements ActionListener {
    /** The time between two refreshes, in milliseconds. */
    public static final int INTERVAL = 200;
    private static EventBus instance;
    private Vector targets = new Vector();
    private Timer timer = new Timer(INTERVAL, this);

    /** Returns the one bus. */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /** Adds a target; adding it again changes nothing. */
    public synchronized void register(FocusTarget target) {
        if (!targets.contains(target)) {
            targets.addElement(target);
        }
        timer.start();
    }

    /** Removes a target. */
    public synchronized void unregister(FocusTarget target) {
        targets.removeElement(target);
        if (targets.isEmpty()) {
            timer.stop();
        }
    }

    /** Refreshes every target registered at this moment. */
    public void actionPerformed(ActionEvent e) {
        Vector now;
        synchronized (this) {
            now = (Vector) targets.clone();
        }
        for (int i = 0; i < now.size(); i++) {
            ((FocusTarget) now.elementAt(i)).refresh();
        }
    }
}
