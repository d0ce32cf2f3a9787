/*
 * Shows the outcome of a setup request as one of two cards, a failure message or a success
 * message, each paired with its icon. A single OK button returns the navigator to the login step.
 * showResult picks the card by name; until it is called, CardLayout shows the first card added,
 * which is the failure card. Being added to a showing hierarchy makes OK the default button and
 * gives it focus.
 */
package app.ui.setup;

import java.awt.CardLayout;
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
import app.ui.HtmlPane;

public class ResultPanel extends JPanel implements ActionListener,
                                                   AncestorListener {

    private SetupStrings strings;
    private SetupListener listener;
    private SetupNavigator navigator;
    private JTextField textField;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private JButton okButton;

    public ResultPanel(SetupStrings strings,
                       SetupListener listener, SetupNavigator navigator) {
        this.strings = strings;
        this.listener = listener;
        this.navigator = navigator;
        buildUi();
        addAncestorListener(this);
    }

    public void showResult(boolean success) {
        if (success) {
            // Card names here must match the names used when the cards were added in buildUi; an
            // unknown name would leave the current card showing.
            cardLayout.show(cardPanel, "Success");
        } else {
            cardLayout.show(cardPanel, "Failed");
        }
    }

    public void buildUi() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		cardPanel = new JPanel();
        cardPanel.setAlignmentX(0.0f);
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
        HtmlPane hpane = new HtmlPane(strings.failureText(), 350);
        hpane.setFont(AppFonts.body);
        hpane.setAlignmentX(0.0f);
        cardPanel.add(SwingUtil.iconPanel(strings.failureIcon(), hpane), "Failed");
        hpane = new HtmlPane(strings.successText(), 350);
        hpane.setFont(AppFonts.body);
        hpane.setAlignmentX(0.0f);
        cardPanel.add(SwingUtil.iconPanel(strings.successIcon(), hpane), "Success");
        // CardLayout sizes the card panel to the larger of the two cards, so switching cards does
        // not change the layout.
        add(cardPanel);
        add(Box.createVerticalStrut(10));
        add(Box.createVerticalGlue());

        JPanel panel = new JPanel();
        panel.setAlignmentX(0.0f);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        okButton = SwingUtil.createButton(strings.okText(), 
                                                 strings.successIcon());
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        panel.add(okButton);
        add(panel);
    }

    public void actionPerformed(final ActionEvent e) {
        if ("ok".equals(e.getActionCommand())) {
            // Only the OK command is handled; the flow returns to login whatever outcome was
            // shown.
            navigator.goToStep(SetupNavigator.STEP_LOGIN);
        }
    }

    // AncestorListener implementation.

    public void ancestorAdded(AncestorEvent e) {
        if (okButton != null) {
            navigator.getRootPane().setDefaultButton(okButton);
            okButton.requestFocus();
        }
    }

    public void ancestorMoved(AncestorEvent e) {
    }

    public void ancestorRemoved(AncestorEvent e) {
    }
}
