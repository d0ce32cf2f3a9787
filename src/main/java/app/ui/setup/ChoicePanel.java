/*
 * Offers the first setup choice: a block of text above two right-aligned buttons. The login button
 * sends the navigator to its login view, and the create button sends it to its signup view. Clicks
 * reach actionPerformed through the action command string set on each button. The panel is the
 * only listener on those buttons.
 */
package app.ui.setup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import app.util.SwingUtil;
import app.ui.AppFonts;
import app.ui.HtmlPane;

public class ChoicePanel extends JPanel implements ActionListener {

    private JTextField textField;
    private JButton loginButton;
    private JButton createButton;
    private SetupStrings strings;
    private SetupListener listener;
    private SetupNavigator navigator;

    public ChoicePanel(SetupStrings strings,
                       SetupListener listener, SetupNavigator navigator) {
        this.strings = strings;
        this.listener = listener;
        this.navigator = navigator;
        buildUi();
    }

    private void buildUi() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		HtmlPane hpane = new HtmlPane(strings.choiceText(), 350);
        hpane.setFont(AppFonts.body);
        hpane.setAlignmentX(1.0f);
        add(hpane);
        add(Box.createVerticalStrut(10));
        // The glue takes any extra height, so the buttons stay below the text whatever size the
        // container gives.
        add(Box.createVerticalGlue());
        loginButton = SwingUtil.createButton(strings.loginText(),
                                                 strings.loginIcon());
        loginButton.setActionCommand("login");
        loginButton.addActionListener(this);
        loginButton.setAlignmentX(1.0f);
        add(loginButton);
        add(Box.createVerticalStrut(10));
        createButton = SwingUtil.createButton(strings.createText(),
                                                 strings.createIcon());
        createButton.setActionCommand("create");
        createButton.addActionListener(this);
        createButton.setAlignmentX(1.0f);
        add(createButton);
    }

    public void actionPerformed(final ActionEvent e) {
        // The commands compared here must match those set on the buttons; any other command does
        // nothing.
        if ("login".equals(e.getActionCommand())) {
            navigator.showLogin();
        } else if ("create".equals(e.getActionCommand())) {
            navigator.showSignup();
        }
    }
}
