/*
 * Builds the login step as a vertical Swing form and reacts to its buttons and its login choice.
 * The panel is the action listener of the login combo box, the two link buttons and the log-in
 * button, and tells them apart by action command, falling back to the event source for the combo
 * box. Choosing a login refills the password from texts.getPassword. The log-in button hands the
 * trimmed login, the password characters and the save flag to the SetupListener, while the links
 * go to the SetupNavigator.
 */
package app.boot;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import app.ui.AppFonts;
import app.ui.HtmlPane;
import app.ui.setup.SetupListener;
import app.ui.setup.SetupNavigator;
import app.util.SwingUtil;

/**
 * The login step: a login (typed or one of the remembered ones), its password, the save-password
 * box, the log-in button and the links to account creation and the password reminder.
 */
public class LoginPanel extends JPanel implements ActionListener, AncestorListener {
    private LoginTexts texts;
    private SetupListener listener;
    private SetupNavigator navigator;
    private JComboBox loginBox;
    /**
     * Created at declaration, before the constructor's buildUi runs, so it exists when its row is
     * built and when fillPassword writes to it.
     */
    private JPasswordField passwordField = new JPasswordField();
    private JCheckBox saveBox;
    private JButton loginButton;

    public LoginPanel(LoginTexts texts, SetupListener listener, SetupNavigator navigator) {
        this.texts = texts;
        this.listener = listener;
        this.navigator = navigator;
        buildUi();
        addAncestorListener(this);
    }

    private void buildUi() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        HtmlPane hpane = new HtmlPane(texts.getLoginMessage(), 350);
        hpane.setFont(AppFonts.body);
        hpane.setAlignmentX(0.0f);
        add(hpane);
        add(Box.createVerticalStrut(10));
        Vector logins = new Vector();
        for (Enumeration e = texts.listLogins(); e.hasMoreElements();) {
            logins.addElement(e.nextElement());
        }
        // Built from a non-empty list, the box starts with its first login selected, which the
        // fillPassword call below uses; an empty list gives no selection and no filled password.
        loginBox = new JComboBox(logins);
        loginBox.setEditable(true);
        loginBox.addActionListener(this);
        addRow(SwingUtil.createLabeledRow(texts.getLoginLabel(), texts.getUserIcon(), loginBox));
        add(Box.createVerticalStrut(5));
        addRow(SwingUtil.createLabeledRow(texts.getPasswordLabel(), texts.getKeyIcon(), passwordField));
        saveBox = new JCheckBox(texts.getSavePasswordLabel());
        saveBox.setAlignmentX(0.0f);
        add(saveBox);
        // Must come after saveBox is created, since a saved password also ticks that box.
        fillPassword();
        add(Box.createVerticalStrut(10));
        add(Box.createVerticalGlue());
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0.0f);
        panel.add(link(texts.getCreateAccountLabel(), texts.getNewIcon(), "create"));
        panel.add(Box.createHorizontalStrut(10));
        panel.add(link(texts.getRememberText(), texts.getHelpIcon(), "remember"));
        panel.add(Box.createHorizontalGlue());
        loginButton = SwingUtil.createButton(texts.getLoginDialogTitle(), texts.getStepDoneIcon());
        loginButton.setActionCommand("login");
        loginButton.addActionListener(this);
        panel.add(loginButton);
        add(panel);
    }

    /** Adds a row that keeps its preferred height. */
    private void addRow(JComponent row) {
        // Capping the height at the preferred height keeps the vertical BoxLayout from stretching
        // the row, and the unlimited width lets it fill the panel across.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        add(row);
    }

    private JButton link(String text, javax.swing.Icon icon, String command) {
        JButton button = SwingUtil.createButton(text, icon);
        button.setFont(AppFonts.small);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    /** Fills in the saved password of the chosen login, if one is saved. */
    private void fillPassword() {
        Object login = loginBox.getSelectedItem();
        // The login is trimmed before the lookup, as at log-in. With no saved password, the field
        // and the box are left as they were.
        char[] password = (login == null) ? null : texts.getPassword(login.toString().trim());
        if (password != null) {
            passwordField.setText(new String(password));
            saveBox.setSelected(true);
        }
    }

    public void actionPerformed(ActionEvent e) {
        if ("login".equals(e.getActionCommand())) {
            // The editor's item holds typed text that is not yet committed as a selection, so a
            // login that was typed but not confirmed is still used.
            Object login = loginBox.getEditor().getItem();
            listener.login((login == null) ? "" : login.toString().trim(), passwordField.getPassword(), saveBox.isSelected());
        } else if ("create".equals(e.getActionCommand())) {
            navigator.showSignup();
        } else if ("remember".equals(e.getActionCommand())) {
            navigator.goToStep(SetupNavigator.STEP_INPUT);
        } else if (e.getSource() == loginBox) {
            fillPassword();
        }
    }

    public void ancestorAdded(AncestorEvent e) {
        // Runs each time the panel becomes part of a shown window, so pressing Enter presses the
        // log-in button.
        navigator.getRootPane().setDefaultButton(loginButton);
    }

    public void ancestorMoved(AncestorEvent e) {
    }

    public void ancestorRemoved(AncestorEvent e) {
    }
}
