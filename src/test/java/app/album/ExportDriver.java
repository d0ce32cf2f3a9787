/*
 * Answers the migration wizard in a standalone JVM. main sets the export folder and shows the
 * wizard. In one Swing-thread task it installs a repaint counter, sets the checkboxes and presses
 * continue. It then polls every 100 ms, each time on the Swing thread, fills and confirms any
 * showing PasswordDialog, and presses continue once the exporter reports finished. When the
 * exporter reports cancelled it prints one summary line and exits. all, first and button search
 * components depth first and are shared with the tests.
 */
package app.album;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import app.migration.wizard.PasswordDialog;
import app.migration.wizard.WizardFrame;
import base.util.i18n.Messages;

/**
 * Test helper run in its own JVM (with a display) on a built library: opens the migration wizard as
 * Kernel does and answers it like a user. Arguments: the export folder, "trashed" or "shown", then
 * login=password for each account to keep checked; the folder is set as its chooser would. It prints
 * the progress it ends with and how often a window was marked for repaint off the Swing thread.
 */
public class ExportDriver {
    public static void main(String[] args) throws Exception {
        final boolean trashed = "trashed".equals(args[1]);
        final Hashtable<String, String> passwords = new Hashtable<String, String>();
        for (int i = 2; i < args.length; i++) {
            // Splits only at the first '=', so a password may itself contain '='. An argument
            // without '=' throws.
            passwords.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        }
        AlbumExporter.getInstance().setExportRoot(new File(args[0]));
        final WizardFrame frame = new WizardFrame();
        frame.pack();
        frame.setVisible(true);
        // A one-element array, so the anonymous RepaintManager can increment the count.
        final int[] offSwingThread = new int[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Installed on the Swing thread before any click, so every dirty region queued
                // from then on is seen. Only requests made from another thread are counted.
                RepaintManager.setCurrentManager(new RepaintManager() {
                    public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                        offSwingThread[0] += SwingUtilities.isEventDispatchThread() ? 0 : 1;
                        super.addDirtyRegion(c, x, y, w, h);
                    }
                });
                for (Component c : all(frame)) {
                    if (c instanceof JCheckBox) {
                        String text = ((JCheckBox) c).getText();
                        // The trashed option follows the mode. Every other checkbox is treated as
                        // an account and stays checked only if its text is a login given on the
                        // command line.
                        boolean want = text.equals(Messages.getInstance().getText("migration.export_trashed")) ? trashed : passwords.containsKey(text);
                        if (((JCheckBox) c).isSelected() != want) {
                            ((JCheckBox) c).doClick();
                        }
                    }
                }
                // button returns null if no button carries the continue text, and doClick would
                // then throw.
                button(frame, "koffeeware.continue").doClick();
            }
        });
        // There is no time limit: the loop runs until the exporter reports cancelled.
        while (!AlbumExporter.getInstance().isCancelled()) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof PasswordDialog && w.isShowing()) {
                            for (Component c : all(w)) {
                                if (c instanceof JLabel) {
                                    String text = ((JLabel) c).getText();
                                    for (String login : passwords.keySet()) {
                                        // Any login contained in the label text fills the field,
                                        // so if several logins match, the last one iterated wins.
                                        if (text.contains(login)) {
                                            first(w, JPasswordField.class).setText(passwords.get(login));
                                        }
                                    }
                                }
                            }
                            // OK is pressed whether or not a login matched.
                            button(w, "koffeeware.ok").doClick();
                        }
                    }
                    AbstractButton next = button(frame, "koffeeware.continue");
                    // Continue is pressed only after the export has finished and while the button
                    // is enabled.
                    if (AlbumExporter.getInstance().isFinished() && next.isEnabled()) {
                        next.doClick();
                    }
                }
            });
            Thread.sleep(100);
        }
        AlbumExporter exporter = AlbumExporter.getInstance();
        // The export test looks for this exact wording.
        System.out.println("done " + exporter.getTotalPercent() + " remaining " + exporter.getRemainingTime() + " elapsed " + exporter.getElapsedTime()
            + " wizard showing " + frame.isShowing() + " painted off the Swing thread " + offSwingThread[0]);
        System.exit(0);
    }

    /**
     * Each child comes first, then its own descendants; c itself is not included.
     */
    static List<Component> all(Container c) {
        List<Component> found = new ArrayList<Component>();
        for (Component child : c.getComponents()) {
            found.add(child);
            if (child instanceof Container) {
                found.addAll(all((Container) child));
            }
        }
        return found;
    }

    /**
     * Returns null when no component of that type exists.
     */
    static <T> T first(Container c, Class<T> type) {
        for (Component child : all(c)) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }

    static AbstractButton button(Container c, String key) {
        for (Component child : all(c)) {
            if (child instanceof AbstractButton && ((AbstractButton) child).getText().equals(Messages.getInstance().getText(key))) {
                return (AbstractButton) child;
            }
        }
        return null;
    }
}
