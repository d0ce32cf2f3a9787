package base.util;

/**
 * Holds the mode the program runs in: 0 normal, 1 agent, 3 closing the window only hides it.
 */
public class RunMode {
    private static RunMode instance;
    private int state = 0;

    public static synchronized RunMode getInstance() {
        if (instance == null) {
            instance = new RunMode();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
