package app.store;

/**
 * A data field of a record.
 */
public interface Callback {
}
