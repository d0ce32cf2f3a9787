/*
 * Runs the program in a separate JVM for KernelTest. A daemon thread checks the open windows every
 * 100 ms until a licence dialog shows, then clicks the button labelled with the localized
 * "license." + answer text on the event thread. Meanwhile the main thread runs Kernel.main with
 * the remaining arguments. Once that returns, it prints the licence state and how many windows are
 * showing, which KernelTest searches for in the output, and quits through the kernel.
 */
package app.boot;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import base.util.i18n.Messages;

/**
 * Test helper run in its own JVM: answers the licence dialog with the button named by the first
 * argument ("accept", "decline" or "none"), starts the program through Kernel.main with the other
 * arguments, prints what is shown, then quits through the Kernel.
 */
public class KernelDriver {
    public static void main(String[] args) throws Exception {
        final String answer = args[0];
        // Drops the answer word, so args ["none", "-agent"] give rest ["-agent"]. An empty args
        // array already fails at args[0].
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        Thread clicker = new Thread() {
            public void run() {
                while (true) {
                    for (Window w : Window.getWindows()) {
                        // Only a dialog that is actually showing counts, so a dialog that exists
                        // but is hidden is ignored.
                        if ((w instanceof LicenseDialog) && w.isShowing()) {
                            final AbstractButton b = find(w, Messages.getInstance().getText("license." + answer));
                            System.out.println("licence dialog shown");
                            // The click is handed to the event thread, where Swing components are
                            // changed. The checking thread then stops, so it answers at most one
                            // dialog.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    b.doClick();
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException x) {
                        return;
                    }
                }
            }
        };
        // Daemon, so a checking thread still waiting for a dialog that never appears does not keep
        // the JVM alive.
        clicker.setDaemon(true);
        clicker.start();
        Kernel.main(rest);
        int showing = 0;
        for (Window w : Window.getWindows()) {
            showing += w.isShowing() ? 1 : 0;
        }
        // Printed only after Kernel.main returns, so a run whose Kernel.main does not return
        // prints neither line.
        System.out.println("licence state " + Kernel.getInstance().licenseState() + ", licensed " + Kernel.getInstance().isLicensed());
        System.out.println("windows showing " + showing + ", main window showing " + Kernel.getInstance().getGui().isShowing());
        Kernel.getInstance().onQuit();
    }

    /**
     * Searches depth-first from c itself through nested containers. Returns the first button with
     * exactly this label, or null when none matches.
     */
    static AbstractButton find(Component c, String text) {
        if ((c instanceof AbstractButton) && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = find(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
