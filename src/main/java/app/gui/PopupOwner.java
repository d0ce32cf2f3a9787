package app.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import base.ui.splash.Splash;
import base.util.i18n.Messages;
import app.boot.Kernel;
import app.boot.LoginCallback;
import app.boot.PasswordEntry;
import app.boot.SessionTimer;
import app.profile.Profile;

/**
 * The main window. Its frame is built when the GUI thread runs this object; it shows the login
 * panel, then the view of the current profile. Closing it asks the Kernel.
 */
public class PopupOwner implements Runnable {
    private PasswordEntry kernel;
    private JFrame frame;

    /** Creates the owner; the frame is built later by run(). */
    public PopupOwner(PasswordEntry kernel) {
        this.kernel = kernel;
    }

    /** Builds the frame, once, on the Swing thread. */
    public void run() {
        onSwingThread(new Runnable() {
            public void run() {
                if (frame == null) {
                    JFrame f = new JFrame(Messages.getInstance().getText("main.title"));
                    f.setIconImage(((ImageIcon) Icons.getInstance().getIcon("logo", 32)).getImage());
                    f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                    f.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            new Thread("Window close") {
                                public void run() {
                                    kernel.onClose();
                                }
                            }.start();
                        }
                    });
                    setFrame(f);
                }
            }
        });
    }

    private synchronized void setFrame(JFrame frame) {
        this.frame = frame;
        notifyAll();
    }

    /** Waits until run() has built the frame. */
    private synchronized JFrame waitForFrame() {
        while (frame == null) {
            try {
                wait();
            } catch (InterruptedException x) {
                throw new IllegalStateException(x);
            }
        }
        return frame;
    }

    /** Waits for the GUI thread to finish building the frame. */
    public void attach(Thread guiThread) {
        try {
            guiThread.join();
        } catch (InterruptedException x) {
            throw new IllegalStateException(x);
        }
    }

    /** Shows the current profile in the window with its log-out; the profile's views come with a later issue. */
    public void initUi() {
        final JFrame f = waitForFrame();
        final Profile profile = Kernel.getInstance().getCurrentProfile();
        onSwingThread(new Runnable() {
            public void run() {
                f.setTitle(Messages.getInstance().getText("main.title") + " - " + profile.getLogin());
                JPanel content = new JPanel(new BorderLayout());
                JButton logOut = new JButton(Messages.getInstance().getText("main.logout"));
                logOut.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SessionTimer.logOut();
                    }
                });
                JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                bar.add(logOut);
                content.add(bar, BorderLayout.NORTH);
                f.setContentPane(content);
                f.setSize(800, 600);
                f.setLocationRelativeTo(null);
            }
        });
    }

    /** Closes the splash and shows the window. */
    public void finishStartup() {
        Splash.getInstance().close();
        bringToFront();
    }

    /** Shows the login panel in the window. */
    public void showPanel(final JComponent panel, LoginCallback callback) {
        final JFrame f = waitForFrame();
        onSwingThread(new Runnable() {
            public void run() {
                f.setContentPane(panel);
                f.pack();
                f.setLocationRelativeTo(null);
                f.setVisible(true);
                f.toFront();
            }
        });
    }

    public Frame getFrame() {
        return frame;
    }

    /** Returns the window, or null before the GUI thread has built it. */
    public Window getOwnerWindow() {
        return frame;
    }

    public boolean isShowing() {
        return (frame != null) && frame.isShowing();
    }

    public void bringToFront() {
        final JFrame f = waitForFrame();
        onSwingThread(new Runnable() {
            public void run() {
                f.setExtendedState(Frame.NORMAL);
                f.setVisible(true);
                f.toFront();
            }
        });
    }

    public void hideWindow() {
        final JFrame f = frame;
        if (f != null) {
            onSwingThread(new Runnable() {
                public void run() {
                    f.setVisible(false);
                }
            });
        }
    }

    /** Runs the given code on the Swing thread and waits for it. */
    private static void onSwingThread(Runnable code) {
        if (SwingUtilities.isEventDispatchThread()) {
            code.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(code);
            } catch (InterruptedException x) {
                throw new IllegalStateException(x);
            } catch (InvocationTargetException x) {
                throw new IllegalStateException(x.getCause());
            }
        }
    }
}
