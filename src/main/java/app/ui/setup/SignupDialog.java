/*
 * Hosts the setup navigator in a dialog that cannot be resized, optionally beside a side component
 * from the strings. Construction only sets the title and close handling. The navigator and its
 * components are made in buildUi, which display calls before packing, centering and showing. So
 * goToStep, showStep and setBusy need display to have run first, or they meet a null navigator.
 * Closing the window does not hide it by itself; it only tells the listener to cancel.
 */
package app.ui.setup;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import app.util.SwingUtil;

/**
 * Dialog that walks the user through the account setup steps.
 */
public class SignupDialog extends JDialog implements WindowListener,
                                                     SetupWindow {

    public static final int WIDTH = 350;
    private Frame owner;
    private SetupStrings strings;
    private SetupListener listener;
    private int width;
    private SetupNavigator navigator;
    private JPanel contentPanel;

    public SignupDialog(Frame owner, int width, SetupStrings strings,
                        SetupListener listener) {
        this.owner = owner;
        this.strings = strings;
        this.listener = listener;
        setTitle(strings.title());
        this.width = width;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
    }

    public void display() {
        buildUi();
        pack();
        SwingUtil.centerWindow(this);
        setVisible(true);
        toFront();
    }

    public void buildUi() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        navigator = new SetupNavigator(strings, listener, true);
        // The choice step is selected before the navigator is added and packed, so the first pack
        // measures it with that step in place.
        navigator.goToStep(SetupNavigator.STEP_CHOICE);
        JComponent ikon = strings.sideComponent();
        if (ikon != null) {
            // Top alignment in the horizontal box keeps the side component and the steps level at
            // their top edges when their heights differ.
            ikon.setAlignmentY(0.0f);
            panel.add(ikon);
            panel.add(Box.createHorizontalStrut(10));
        }
        navigator.setAlignmentY(0.0f);
        panel.add(navigator);
        getContentPane().add(panel);
        pack();
        setResizable(false);
    }

    /**
     * Select the step identified by the given id.
     */
    public void goToStep(int step) {
        navigator.goToStep(step);
    }

    /**
     * Show the contents of the step identified by the given id.
     */
    public void showStep(int step) {
        navigator.showStep(step);
    }

    /* WindowListener implementation. */

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * With DO_NOTHING_ON_CLOSE set in the constructor, this call is the only effect of the close
     * box.
     */
    public void windowClosing(WindowEvent e) {
        listener.cancel();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void setBusy(boolean busy) {
        navigator.setBusy(busy);
    }
}
