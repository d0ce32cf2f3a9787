package app.boot;

/**
 * The program's background part: a thread that keeps the process up, with or without a window,
 * until it is stopped.
 */
public class Agent implements Runnable {
    private static Agent instance;
    private boolean stopped = false;

    /** Returns the agent, starting it on first use. */
    public static synchronized Agent getInstance() {
        if (instance == null) {
            instance = new Agent();
            new Thread(instance, "Agent").start();
        }
        return instance;
    }

    private Agent() {
    }

    public synchronized void run() {
        while (!stopped) {
            try {
                wait();
            } catch (InterruptedException x) {
                return;
            }
        }
    }

    /** Stops the agent. */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }
}
