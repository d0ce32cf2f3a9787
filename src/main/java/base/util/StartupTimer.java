package base.util;

/**
 * Holds the time the program started.
 */
public class StartupTimer {
    private static StartupTimer instance;
    private long start;

    public static synchronized StartupTimer getInstance() {
        if (instance == null) {
            instance = new StartupTimer();
        }
        return instance;
    }

    /** Records the start time in milliseconds. */
    public void setStart(long start) {
        this.start = start;
    }
}
