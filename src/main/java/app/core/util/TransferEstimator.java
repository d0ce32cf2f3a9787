package app.core.util;

/**
 * Estimates the time a transfer still needs from the part done and the time since it started.
 */
public class TransferEstimator {
    private long start = Clock.getInstance().now();
    private double fractionDone;

    /** Takes the part done, from 0 to 1. */
    public void update(double fractionDone) {
        this.fractionDone = fractionDone;
    }

    /** Returns the milliseconds left, or a negative number while nothing is done yet. */
    public long getRemainingTime() {
        if (fractionDone <= 0) {
            return -1;
        }
        return (long) (getElapsedTime() * (1 - fractionDone) / fractionDone);
    }

    /** Returns the milliseconds since this estimator was made. */
    public long getElapsedTime() {
        return Clock.getInstance().now() - start;
    }
}
