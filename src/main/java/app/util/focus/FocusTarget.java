package app.util.focus;

/**
 * A dialog that the ListenerRegistry can bring forward.
 */
public interface FocusTarget {
    /** Takes the focus if it is shown. */
    void focusIfVisible();
}
