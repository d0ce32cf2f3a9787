package app.util;

/**
 * Reports storage failures to the error log.
 */
public class Diagnostics {
    private static final Diagnostics instance = new Diagnostics();

    public static Diagnostics getInstance() {
        return instance;
    }

    /** Logs where a failure was reported. */
    public void report() {
        StackTraceElement[] st = new Throwable().getStackTrace();
        System.err.println("Diagnostics: failure reported at " + (st.length > 1 ? st[1] : "?"));
    }
}
