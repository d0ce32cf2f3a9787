/*
 * Progress card of the uninstaller, with a title, a text and a progress bar. While the panel is on
 * screen it is registered with the event bus. Its refresh() copies the frame's progress into the
 * bar and switches to the complete card once the session reports finished. An action with the
 * command "ok" also switches to the complete card.
 */
package app.uninstall;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import base.util.i18n.Messages;
import app.util.event.EventBus;
import app.util.event.FocusTarget;
import app.ui.AppFonts;
import app.ui.HtmlPane;

/**
 * Panel affichant l'avancement de la desinstallation.
 */

public class UninstallProgressPanel extends JPanel implements ActionListener,
        AncestorListener, FocusTarget {
    private UninstallFrame frame;

    private JProgressBar progressBar;

    public UninstallProgressPanel(UninstallFrame frame) {
        super();

        this.frame = frame;

        build();

        // Registration with the event bus follows the panel's presence on screen, through the
        // ancestor callbacks below.
        addAncestorListener(this);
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

        HtmlPane html = new HtmlPane(Messages.getInstance().getText("uninstall.progress"), 360);
        html.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(html);

        add(Box.createVerticalStrut(10));

        // Progression.

        progressBar = new JProgressBar();
        progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(progressBar);
    }

    public void actionPerformed(ActionEvent event) {
        if ("ok".equals(event.getActionCommand()))
            frame.showComplete();
    }

    /**
     * Called when the panel or an ancestor becomes visible, for example when the progress card is
     * shown.
     */
    public void ancestorAdded(AncestorEvent event) {
        EventBus.getInstance().register(this);
    }

    public void ancestorMoved(AncestorEvent event) {
    }

    /**
     * Paired with ancestorAdded, so the panel stops being registered when it leaves the screen.
     */
    public void ancestorRemoved(AncestorEvent event) {
        EventBus.getInstance().unregister(this);
    }

    /**
     * Once the session is finished, each later refresh calls showComplete again, which only
     * re-shows the same card.
     */
    public void refresh() {
        progressBar.setValue(frame.getProgress());

        if (frame.isFinished())
            frame.showComplete();
    }
}
