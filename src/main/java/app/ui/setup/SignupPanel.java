/*
 * Builds the account-creation form and checks it before handing the details to the listener. A
 * personal section holds text fields whose number and keys come from the strings. An account
 * section follows, with its own e-mail field, a password with confirmation and a remember option.
 * submit gathers the personal fields into Properties and merges the listener's validation messages
 * with local checks on the e-mail length and the passwords. It then either registers and moves to
 * the creating step or shows every message in one dialog. The submit button appears only when
 * allowSubmit is true; otherwise submit can still be called directly.
 */
package app.ui.setup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import app.util.TextUtil;
import app.util.SwingUtil;
import app.util.crypto.CryptoUtil;
import app.ui.AppFonts;
import app.ui.FieldStyler;
import app.ui.HtmlPane;
import app.ui.message.MessageDialog;
import app.ui.message.MessageList;

public class SignupPanel extends JPanel implements ActionListener {

    private SetupStrings strings;
    private SetupListener listener;
    private SetupNavigator navigator;
    /**
     * When false, no submit button is built, leaving only back.
     */
    private boolean allowSubmit;
    /**
     * Indexed by the SetupListener field constants; its length is the strings' field count, and
     * buildUi fills each slot.
     */
    private JTextField []inputFields;
    private JTextField emailField;
    private JPasswordField passwordField;
    private JPasswordField confirmField;
    private JCheckBox rememberBox;
    private JButton backButton;
    private JCheckBox newsletterBox;

    public SignupPanel(SetupStrings strings, SetupListener list,
                       SetupNavigator navigator, boolean allowSubmit) {
        this.strings = strings;
        this.listener = list;
        this.navigator = navigator;
        this.allowSubmit = allowSubmit;
        buildUi();
    }

    public void buildUi() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        HtmlPane hpane = new HtmlPane(strings.signupText(), 350);
        hpane.setFont(AppFonts.body);
        hpane.setAlignmentX(0.0f);
        add(hpane);

        add(Box.createVerticalStrut(10));
        add(Box.createVerticalGlue());

        JPanel panel;

        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(0.0f);
        add(SwingUtil.iconPanel(strings.userIcon(), panel));
        add(Box.createVerticalStrut(10));

        // The first two slots are filled unconditionally below, so the field count must be at
        // least two or the assignment to one of those slots throws.
        inputFields = new JTextField[strings.fieldCount()];

        JPanel hpanel;

        hpanel = new JPanel();
        hpanel.setLayout(new BoxLayout(hpanel, BoxLayout.X_AXIS));
        hpanel.setAlignmentX(0.0f);

        JPanel npanel = new JPanel();
		npanel.setLayout(new BoxLayout(npanel, BoxLayout.Y_AXIS));;
        JLabel lbl = new JLabel(strings.fieldLabel(SetupListener.FIELD_FIRST));
		lbl.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		lbl.setAlignmentX(0.0f);
        npanel.add(lbl);
        inputFields[SetupListener.FIELD_FIRST] = new JTextField();
		new FieldStyler(inputFields[SetupListener.FIELD_FIRST]);
		inputFields[SetupListener.FIELD_FIRST].setAlignmentX(0.0f);
        npanel.add(inputFields[SetupListener.FIELD_FIRST]);
        // The first column is capped at 116 pixels wide and the second at 232, so with the
        // 10-pixel strut the shared row is at most 358 wide and the first column keeps its
        // narrower share.
        npanel.setMaximumSize(new Dimension(116, npanel.getMaximumSize().height));
        hpanel.add(npanel);
        hpanel.add(Box.createHorizontalStrut(10));

        JPanel spanel = new JPanel();
		spanel.setLayout(new BoxLayout(spanel, BoxLayout.Y_AXIS));;
        lbl = new JLabel(strings.fieldLabel(SetupListener.FIELD_SECOND));
		lbl.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		lbl.setAlignmentX(0.0f);
        spanel.add(lbl);
        inputFields[SetupListener.FIELD_SECOND] = new JTextField();
		new FieldStyler(inputFields[SetupListener.FIELD_SECOND]);
		inputFields[SetupListener.FIELD_SECOND].setAlignmentX(0.0f);
        spanel.add(inputFields[SetupListener.FIELD_SECOND]);
        // The height is taken from the first column's panel.
        spanel.setMaximumSize(new Dimension(232, npanel.getMaximumSize().height));
        hpanel.add(spanel);

        panel.add(hpanel);

        // Starts after the two fields already placed in the shared row; if the count is exactly
        // two, this loop adds nothing.
        for (int i=2; i<strings.fieldCount(); i++) {
            // The e-mail label carries two small hint lines beside it; every other field gets
            // a plain label.
            if (i == SetupListener.FIELD_EMAIL) {
                JPanel wpanel = new JPanel();
		wpanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
                wpanel.setAlignmentX(0.0f);
                wpanel.setLayout(new BoxLayout(wpanel, BoxLayout.X_AXIS));
                lbl = new JLabel(strings.fieldLabel(i));
                lbl.setAlignmentY(0.5f);
                wpanel.add(lbl);
                wpanel.add(Box.createHorizontalStrut(10));
                JPanel npanel1 = new JPanel();
                npanel1.setLayout(new BoxLayout(npanel1, BoxLayout.Y_AXIS));
                lbl = new JLabel(strings.emailHint(), strings.hintIcon(), SwingConstants.LEFT);
                lbl.setFont(AppFonts.small);
                lbl.setForeground(Color.darkGray);
                lbl.setAlignmentX(0.0f);
                npanel1.add(lbl);
                lbl = new JLabel(strings.emailNote(), strings.hintIcon(), SwingConstants.LEFT);
                lbl.setFont(AppFonts.small);
                lbl.setForeground(Color.darkGray);
                lbl.setAlignmentX(0.0f);
                npanel1.add(lbl);
                // The glue pushes the hint lines to the right edge, away from the label.
                wpanel.add(Box.createHorizontalGlue());
                npanel1.setAlignmentY(0.5f);
                wpanel.add(npanel1);
                panel.add(wpanel);
            } else {
                lbl = new JLabel(strings.fieldLabel(i));
		lbl.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		lbl.setAlignmentX(0.0f);
                panel.add(lbl);
            }
            inputFields[i] = new JTextField();
            new FieldStyler(inputFields[i]);
            inputFields[i].setAlignmentX(0.0f);
            panel.add(inputFields[i]);
        }
        // Starts checked; its state travels only as the newsletter property built in submit.
        newsletterBox = new JCheckBox(strings.newsletterText(), true);
        newsletterBox.setFont(AppFonts.small);
        newsletterBox.setAlignmentX(0.0f);
        panel.add(newsletterBox);

        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(0.0f);
        add(SwingUtil.iconPanel(strings.accountIcon(), panel));

        lbl = new JLabel(strings.emailLabel());
		lbl.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		lbl.setAlignmentX(0.0f);
        panel.add(lbl);
        // This account e-mail is separate from the e-mail slot among the input fields; it is the
        // one passed to register and checked for length.
        emailField = new JTextField();
		new FieldStyler(emailField);
		emailField.setAlignmentX(0.0f);
        panel.add(emailField);

        JPanel ahpanel = new JPanel();
        ahpanel.setLayout(new BoxLayout(ahpanel, BoxLayout.X_AXIS));
        ahpanel.setAlignmentX(0.0f);
        panel.add(ahpanel);

        JPanel alpanel = new JPanel();
        alpanel.setLayout(new BoxLayout(alpanel, BoxLayout.Y_AXIS));
        JPanel arpanel = new JPanel();
        arpanel.setLayout(new BoxLayout(arpanel, BoxLayout.Y_AXIS));
        ahpanel.add(alpanel);
        ahpanel.add(Box.createHorizontalStrut(10));
        ahpanel.add(arpanel);

        lbl = new JLabel(strings.passwordLabel());
		lbl.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		lbl.setAlignmentX(0.0f);
        alpanel.add(lbl);
        passwordField = new JPasswordField();
        passwordField.setEchoChar('*');
        passwordField.setAlignmentX(0.0f);
        alpanel.add(passwordField);

        lbl = new JLabel(strings.confirmLabel());
		lbl.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		lbl.setAlignmentX(0.0f);
        arpanel.add(lbl);
        confirmField = new JPasswordField();
        confirmField.setEchoChar('*');
        confirmField.setAlignmentX(0.0f);
        arpanel.add(confirmField);

        rememberBox = new JCheckBox(strings.rememberText(), true);
        rememberBox.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        rememberBox.setAlignmentX(0.0f);
        panel.add(rememberBox);
		panel.add(Box.createVerticalStrut(10));

        add(Box.createVerticalStrut(10));

        JPanel fpanel = new JPanel();
        fpanel.setLayout(new BoxLayout(fpanel, BoxLayout.X_AXIS));
        backButton = SwingUtil.createButton(strings.backText(), strings.backIcon());
        backButton.setActionCommand("back");
        backButton.addActionListener(this);
        backButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        backButton.setVerticalTextPosition(SwingConstants.CENTER);
        backButton.setFont(AppFonts.small);
        fpanel.add(backButton);
        fpanel.add(Box.createHorizontalGlue());
        fpanel.add(Box.createHorizontalStrut(10));
        // Without this button the panel offers no way of its own to submit; submit is public for
        // that case.
        if (allowSubmit) {
            JButton button = SwingUtil.createButton(strings.submitText(), strings.submitIcon());
            button.setActionCommand("ok");
            button.addActionListener(this);
            fpanel.add(button);
        }
        fpanel.setAlignmentX(0.0f);
        add(fpanel);
    }

    private JComponent createHeader() {
		HtmlPane hpane = new HtmlPane(strings.headerText(), 350);
        hpane.setFont(AppFonts.TITLE_FONT);
        hpane.setAlignmentX(0.0f);
        return hpane;
    }

    /**
     * Compares length first, then each position, returning on the first difference; for example
     * "abc" and "abd" differ at index 2 and give false, while two empty arrays give true.
     */
    private boolean sameChars(char []chars1, char []chars2) {
        if (chars1.length != chars2.length) {
            return false;
        }
        for (int i=0; i<chars1.length; i++) {
            if (chars1[i] != chars2[i]) {
                return false;
            }
        }
        return true;
    }

    public void submit() {
        Properties props = new Properties();
        // Each field is stored under the key the strings give for its index, with its text first
        // passed through TextUtil.clean.
        for (int i=0; i<strings.fieldCount(); i++) {
            props.setProperty(strings.fieldKey(i),
                              TextUtil.clean(inputFields[i].getText()));
        }
        // Stored as the text "true" or "false".
        props.setProperty("newsletter", Boolean.toString(newsletterBox.isSelected()));

        // Local messages are appended to the vector the listener returns, so validate must return
        // a mutable, non-null Vector; its messages come first in the dialog.
        Vector messages = listener.validate(props);

        // JPasswordField.getPassword returns fresh arrays, which this method can zero once they
        // are used without touching the fields' contents.
        char []passwd1 = passwordField.getPassword();
        char []passwd2 = confirmField.getPassword();
        String email = TextUtil.clean(emailField.getText());

        if (!sameChars(passwd1, passwd2)) {
            messages.addElement(strings.passwordMismatchText());
        }
        // Measured after cleaning, so a cleaned address of three characters or fewer is refused.
        if (email.length() < 4) {
            messages.addElement(strings.emailTooShortText());
        }
        // A five-character password adds this message; six or more passes this check, though the
        // crypto check below may still reject it.
        if (passwd1.length < 6) {
            messages.addElement(strings.passwordTooShortText());
        }
        Vector additional = CryptoUtil.passwordProblems(passwd1);
        if (additional != null && additional.size() > 0) {
            StringBuffer msg = new StringBuffer();
            // The reasons are appended one after another with no separator, after the rejected
            // text and a single space.
            msg.append(strings.passwordRejectedText() + " ");
            for (int i=0; i<additional.size(); i++) {
                msg.append(additional.elementAt(i).toString());
            }
            messages.addElement(msg.toString());
        }

        if (messages.size() == 0) {
            // register receives passwd1 itself, and the loop below zeroes it after the call
            // returns, so a listener must copy the characters during the call if it needs them
            // later.
            listener.register(
                email, passwd1, rememberBox.isSelected(), props);
            navigator.goToStep(SetupNavigator.STEP_CREATING);
            // Reaching here means sameChars held, so both arrays have the same length and indexing
            // passwd2 by passwd1's bounds stays in range.
            for (int i=0; i<passwd1.length; i++) {
                passwd1[i] = 0;
                passwd2[i] = 0;
            }
        } else {
            MessageList msgs = new MessageList(strings.errorTitle());
            for (int i=0; i<messages.size(); i++) {
                msgs.addMessage(messages.elementAt(i).toString());
            }
            // The dialog is parented on the first frame the process knows of, so at least one
            // Frame must exist when validation fails.
            new MessageDialog(Frame.getFrames()[0], msgs).open();
        }
    }

    public void actionPerformed(final ActionEvent e) {
        if ("ok".equals(e.getActionCommand())) {
            submit();
        } else if ("back".equals(e.getActionCommand())) {
            // Back leaves the typed values in the fields and shows the login view.
            navigator.showLogin();
        }
    }
}
