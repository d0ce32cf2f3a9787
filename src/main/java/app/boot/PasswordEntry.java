package app.boot;

/**
 * The calls the program's windows make on the Kernel.
 */
public interface PasswordEntry {
    /** Starts the program with its arguments; none shows the main window after the licence check. */
    void start(String args[]);

    /** Closes the main window. */
    void onClose();

    /** Quits the program. */
    void onQuit();
}
