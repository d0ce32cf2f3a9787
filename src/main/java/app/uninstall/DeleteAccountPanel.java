/*
 * Builds the account-deletion step of the uninstaller. It shows an editable list of locally stored
 * logins, a password field filled in from the stored credentials, a warning, and Cancel/Continue
 * buttons. Each change of selected login refills the password through refreshPassword. Continue
 * passes the typed or selected login and the password to the frame, which starts the uninstall.
 * Cancel returns to the option card.
 */
package app.uninstall;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import base.util.i18n.Messages;
import app.util.SwingUtil;
import app.core.util.store.AccountStore;
import app.ui.AppFonts;
import app.ui.HtmlPane;
import app.core.client.kernel.AppPaths;
import app.gui.Icons;

/**
 * Panel de suppression de compte.
 */

public class DeleteAccountPanel extends JPanel implements ActionListener,
        ItemListener {
    /**
     * Owning window, used to switch cards and to start the uninstall.
     */
    private UninstallFrame frame;

    private JComboBox accountBox;

    private JPasswordField passwordField;

    /**
     * Source of account names and saved passwords; it must exist before build() runs, because
     * build() enumerates it.
     */
    private AccountStore accounts;

    public DeleteAccountPanel(UninstallFrame frame) {
        super();

        this.frame = frame;

        // Created before build(), which reads the account list and a password from this store.
        accounts = new AccountStore(AppPaths.getDataDirectory(), "profiles");

        build();
    }

    private void build() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        setAlignmentX(Component.LEFT_ALIGNMENT);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel label;

        // Titre.

        label = new JLabel(Messages.getInstance().getText("uninstall.delete_account_title"));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setFont(AppFonts.BOLD);
        add(label);

        add(Box.createVerticalStrut(10));

        // Explications.

        HtmlPane html = new HtmlPane(Messages.getInstance().getText("uninstall.delete_account_text"), 360);
        html.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(html);

        add(Box.createVerticalStrut(10));

        // Compte a supprimer.

        accountBox = new JComboBox() {
            // Keeps the width stretchable but caps the height at the preferred height, so the
            // vertical BoxLayout does not make the combo box taller.
            public Dimension getMaximumSize() {
                Dimension minimum = super.getPreferredSize();
                Dimension maximum = super.getMaximumSize();

                return new Dimension(maximum.width, minimum.height);
            }
        };
        // Editable, so a login that is not in the store can be typed; getSelectedItem then returns
        // the typed text.
        accountBox.setEditable(true);
        accountBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(SwingUtil.createLabeledRow(Messages.getInstance().getText("login.your_login"), Icons
                .getInstance().getIcon("user", 24), accountBox));

        // Mot de passe (spacer pour un alignement).

        JPanel spacer = new JPanel();
        spacer.setLayout(new BoxLayout(spacer, BoxLayout.Y_AXIS));
        spacer.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The password row receives an empty spacer panel, and the field is added into it
        // afterwards, so the field sits in the same column as the login combo box.
        add(SwingUtil.createLabeledRow(Messages.getInstance().getText("login.your_password"), Icons
                .getInstance().getIcon("key", 24), spacer));

        passwordField = new JPasswordField(10);
        passwordField.setEchoChar('*');
        passwordField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The same height cap as the combo box, applied through setMaximumSize instead of an
        // override.
        passwordField.setMaximumSize(new Dimension(passwordField
                .getMaximumSize().width, passwordField.getMinimumSize().height));
        spacer.add(passwordField);

        add(Box.createVerticalStrut(10));

        // Charge la liste des comptes et ajoute le listener.

        Enumeration en = accounts.getAccounts();

        // A null enumeration leaves the list empty; the selection is then null and refreshPassword
        // changes nothing.
        if (en != null)
            while (en.hasMoreElements())
                accountBox.addItem(en.nextElement());

        // Registered after the items are loaded, so selecting the first added item does not go
        // through the listener; the explicit refreshPassword call below fills the password for
        // that first item instead.
        accountBox.addItemListener(this);

        refreshPassword();

        // Avertissement.

        html = new HtmlPane(Messages.getInstance().getText("uninstall.delete_account_warning"),
                360);
        html.setAlignmentX(Component.LEFT_ALIGNMENT);
        html.setFont(AppFonts.BOLD);
        add(html);

        add(Box.createVerticalStrut(10));

        // Panel pour les boutons.

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(bottomPanel);

        // Bouton ANNULER.

        JButton cancelButton = new JButton(Messages.getInstance().getText("koffeeware.cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        // Bouton OK.

        JButton continueButton = new JButton(Messages.getInstance().getText("koffeeware.continue"));
        continueButton.setActionCommand("continue");
        continueButton.addActionListener(this);

        // Boutons alignes a droite.
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(cancelButton);
        bottomPanel.add(Box.createHorizontalStrut(10));
        bottomPanel.add(continueButton);
    }

    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();

        // A null selection is sent as an empty login; the password chars are copied into a String
        // for the frame.
        if ("continue".equals(cmd))
            frame.startUninstall(accountBox.getSelectedItem() == null ? ""
                    : accountBox.getSelectedItem().toString(),
                    new String(passwordField.getPassword()));
        else if ("cancel".equals(cmd)) {
            frame.showOption();
        }
    }

    public void itemStateChanged(ItemEvent event) {
        refreshPassword();
    }

    /**
     * Looks up the selected login in the store and writes its password into the field only when
     * one is found. Otherwise the field keeps whatever text it already had.
     */
    public void refreshPassword() {
        Object selectedAccount = accountBox.getSelectedItem();

        if (selectedAccount != null) {
            String account = selectedAccount.toString();
            char[] password = accounts.getPassword(account);

            if (password != null)
                passwordField.setText(new String(password));
        }
    }
}
