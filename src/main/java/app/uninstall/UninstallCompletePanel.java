/*
 * Final card, shown after the uninstall ends: a title, a success message, and a Close button kept
 * at the bottom right by vertical glue. Close calls the frame's close(); because this card is
 * reached through showComplete, the session is finished before the window is disposed.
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
import javax.swing.JLabel;
import javax.swing.JPanel;

import base.util.i18n.Messages;
import app.ui.AppFonts;
import app.ui.HtmlPane;

/**
 * Panel affiche lorsque la desinstallation est terminee.
 */

public class UninstallCompletePanel extends JPanel implements ActionListener {
    /**
     * Window whose close() the Close button calls.
     */
    private UninstallFrame frame;

    public UninstallCompletePanel(UninstallFrame frame) {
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

        HtmlPane html = new HtmlPane(Messages.getInstance().getText("uninstall.success_text"),
                360);
        html.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(html);

        add(Box.createVerticalStrut(10));

        // Espace.

        add(Box.createVerticalGlue());

        // Panel pour les boutons.

        JPanel bottomPanel = new JPanel() {
            // Caps the maximum height at the preferred height, so the glue above absorbs the spare
            // vertical space and the button row stays one row tall at the bottom.
            public Dimension getMaximumSize() {
                return new Dimension(super.getMaximumSize().width,
                        super.getPreferredSize().height);
            }
        };
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(bottomPanel);

        JButton button;

        // Bouton Fermer.

        button = new JButton(Messages.getInstance().getText("koffeeware.close"));
        button.setActionCommand("close");
        button.addActionListener(this);

        // Glue before the button pushes it to the right edge.
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(button);
    }

    /**
     * Any other command is ignored.
     */
    public void actionPerformed(ActionEvent event) {
        if ("close".equals(event.getActionCommand()))
            frame.close();
    }
}
