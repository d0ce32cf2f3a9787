package app.core.util;

/**
 * The program's clock: the current time in milliseconds.
 */
public class Clock {
    private static Clock instance;

    /** Returns the single instance. */
    public static synchronized Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        return instance;
    }

    /** Returns the current time in milliseconds since the epoch. */
    public long now() {
        return System.currentTimeMillis();
    }
}
