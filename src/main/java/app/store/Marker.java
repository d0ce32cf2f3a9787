package app.store;

/**
 * A text field of a record.
 */
public interface Marker {
}
