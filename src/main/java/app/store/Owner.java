package app.store;

/**
 * The codec of a base.
 */
public interface Owner {
}
