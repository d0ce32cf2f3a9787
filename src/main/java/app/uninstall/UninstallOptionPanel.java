/*
 * First card of the uninstaller. It offers a checkbox to delete the account, with Cancel and OK.
 * OK goes to the delete card when the box is checked; otherwise it goes straight to the progress
 * card, which starts the uninstall without an account. Cancel closes the frame before anything has
 * run.
 */
package app.uninstall;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.core.util.Clock;
import base.util.i18n.Messages;
import app.ui.AppFonts;
import app.ui.HtmlPane;
import app.boot.Kernel;

/**
 * Panel d'options de desinstallation.
 */

public class UninstallOptionPanel extends JPanel implements ActionListener {
    private UninstallFrame frame;

    /**
     * Read only when OK is pressed.
     */
    private JCheckBox deleteCheck;

    public UninstallOptionPanel(UninstallFrame frame) {
        super();

        this.frame = frame;

        build();
    }

    private void build() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        setAlignmentX(Component.LEFT_ALIGNMENT);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel label;

        // Titre.

        label = new JLabel(Messages.getInstance().getText("uninstall.title"));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setFont(AppFonts.BOLD);
        add(label);

        add(Box.createVerticalStrut(10));

        // Explications.

        HtmlPane html = new HtmlPane(Messages.getInstance().getText("uninstall.text"), 360);
        html.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(html);

        add(Box.createVerticalStrut(10));

        // Demande de suppression du compte, cochee par defaut si le compte
        // a ete cree il y a moins de 2 jours (en millisecondes).

        boolean deleteAccount = (Clock.getInstance().now() < (Kernel.getInstance()
                .getSettings().getLong("user.creation", 0L) + (2 * 24L * 60L * 60L * 1000L)));
        // Checked by default while now() is earlier than the creation time plus 172,800,000 ms.
        // For example, with creation at T, the box is checked until T + 172,800,000. When the
        // setting is missing, the default 0 makes the limit 172,800,000 itself.
        deleteCheck = new JCheckBox(Messages.getInstance().getText(
                "uninstall.delete_my_account"), deleteAccount);
        deleteCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Toggling sends "delete" to actionPerformed, which matches neither branch, so nothing
        // happens until OK.
        deleteCheck.setActionCommand("delete");
        deleteCheck.addActionListener(this);
        add(deleteCheck);

        // Espace.

        add(Box.createVerticalGlue());

        // Panel pour les boutons.

        JPanel bottomPanel = new JPanel() {
            // Same height cap as the other button rows, so the glue above takes the spare space
            // and the buttons stay at the bottom.
            public Dimension getMaximumSize() {
                return new Dimension(super.getMaximumSize().width,
                        super.getPreferredSize().height);
            }
        };
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(bottomPanel);

        // Bouton ANNULER.

        JButton cancelButton = new JButton(Messages.getInstance().getText("koffeeware.cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        // Bouton OK.

        JButton okButton = new JButton(Messages.getInstance().getText("koffeeware.ok"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        // Boutons alignes a droite.
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(cancelButton);
        bottomPanel.add(Box.createHorizontalStrut(10));
        bottomPanel.add(okButton);
    }

    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();

        // The checkbox state is sampled only here, at OK time.
        if ("ok".equals(cmd)) {
            if (deleteCheck.isSelected())
                frame.showDelete();
            else
                frame.showProgress();
        } else if ("cancel".equals(cmd)) {
            // Closes without finishing the session, because the frame has not been marked
            // complete.
            frame.close();
        }
    }
}
