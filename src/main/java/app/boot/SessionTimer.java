package app.boot;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Logs the user out, back to the login panel, after Kernel.SESSION_TIMEOUT without a key press
 * or a mouse action in the program.
 */
public class SessionTimer implements AWTEventListener, ActionListener {
    private Settings settings;
    private boolean firstRun;
    private volatile long lastActivity = System.currentTimeMillis();

    public SessionTimer(Settings settings, boolean firstRun) {
        this.settings = settings;
        this.firstRun = firstRun;
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        new Timer(10000, this).start();
    }

    public void eventDispatched(AWTEvent event) {
        lastActivity = System.currentTimeMillis();
    }

    /** Checks, every few seconds, whether the session of a logged-in user has timed out. */
    public void actionPerformed(ActionEvent e) {
        final Kernel kernel = Kernel.getInstance();
        if ((kernel.getCurrentProfile() != null) && kernel.getGui().isShowing() && (System.currentTimeMillis() - lastActivity > Kernel.SESSION_TIMEOUT)) {
            logOut();
        }
    }

    /** Brings the program back to the login panel at once; the main window's log-out does the same. */
    public static void logOut() {
        Kernel.getInstance().setCurrentProfile(null);
        new Thread("Log out") {
            public void run() {
                Kernel.getInstance().resetToLogin();
            }
        }.start();
    }
}
