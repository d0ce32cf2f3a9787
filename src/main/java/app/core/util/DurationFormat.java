package app.core.util;

/**
 * Short texts for durations.
 */
public class DurationFormat {
    /** Returns a duration in milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String format(long ms) {
        long s = Math.max(0, ms) / 1000;
        if (s >= 3600) {
            return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
