package app.util.event;

/**
 * Refreshed by the EventBus several times a second on the Swing thread while it is registered.
 */
public interface FocusTarget {
    /** Brings the target up to date. */
    void refresh();
}
