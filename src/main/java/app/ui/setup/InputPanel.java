/*
 * Gathers a single line of input for the password reminder step. The panel registers itself as its
 * own ancestor listener. Each time it is placed in a showing hierarchy, its OK button becomes the
 * root pane's default button and takes focus, so Enter submits. Callers can pre-fill the field
 * through setValue once the constructor has built the components.
 */
package app.ui.setup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import app.util.SwingUtil;
import app.ui.AppFonts;
import app.ui.FieldStyler;
import app.ui.HtmlPane;

/**
 * Single text-input step. OK moves to step 7 and passes the raw, uncleaned text to
 * listener.remindPassword(); cancel returns to the login view.
 */
public class InputPanel extends JPanel implements ActionListener,
                                                  AncestorListener {

    private SetupStrings strings;
    private SetupListener listener;
    private SetupNavigator navigator;
    private JTextField textField;
    private JButton okButton;
    private JButton cancelButton;

    public InputPanel(SetupStrings strings,
                      SetupListener listener, SetupNavigator navigator) {
        this.strings = strings;
        this.listener = listener;
        this.navigator = navigator;
        buildUi();
        addAncestorListener(this);
    }

    /**
     * Depends on buildUi having created the field, which the constructor ensures.
     */
    public void setValue(String value) {
        textField.setText(value);
    }

    public void buildUi() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        HtmlPane hpane = new HtmlPane(strings.inputText(), 350);
        hpane.setFont(AppFonts.body);
        hpane.setAlignmentX(0.0f);
        add(hpane);
        add(Box.createVerticalStrut(10));
        textField = new JTextField() {
            // Holds the height at the preferred height while keeping the full maximum width, so
            // the vertical BoxLayout widens the field but never makes it taller.
            public Dimension getMaximumSize() {
                Dimension d = super.getPreferredSize();
                d = new Dimension(super.getMaximumSize().width, d.height);
                return d;
            }
        };
        new FieldStyler(textField);
        textField.setEditable(true);
        textField.setAlignmentX(0.0f);
        add(SwingUtil.createLabeledRow(strings.inputLabel(),
                                           strings.userIcon(),
                                           textField));
        add(Box.createVerticalStrut(10));
        add(Box.createVerticalGlue());

        JPanel panel = new JPanel();
        panel.setAlignmentX(0.0f);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        cancelButton = SwingUtil.createButton(strings.cancelText(), 
                                                     strings.failureIcon());
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        panel.add(cancelButton);
        panel.add(Box.createHorizontalStrut(10));
        okButton = SwingUtil.createButton(strings.okText(), 
                                                 strings.successIcon());
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        panel.add(okButton);
        add(panel);
    }

    public void actionPerformed(final ActionEvent e) {
        if ("cancel".equals(e.getActionCommand())) {
            navigator.showLogin();
        } else if ("ok".equals(e.getActionCommand())) {
            // The contacting step is selected before the listener is called, so it is already the
            // current step while remindPassword runs; empty text is passed on as well, since
            // nothing checks it here.
            navigator.goToStep(SetupNavigator.STEP_CONTACTING);
            listener.remindPassword(textField.getText());
        }
    }

    // AncestorListener implementation.

    public void ancestorAdded(AncestorEvent e) {
        if (okButton != null) {
            // Making OK the default button means pressing Enter anywhere in the root pane triggers
            // it; this is redone each time the panel is added.
            navigator.getRootPane().setDefaultButton(okButton);
            okButton.requestFocus();
        }
    }

    /**
     * Moves and removals need no action; the default button is left as set.
     */
    public void ancestorMoved(AncestorEvent e) {
    }

    public void ancestorRemoved(AncestorEvent e) {
    }
}
