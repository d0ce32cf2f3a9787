/*
 * Wizard step that uploads the order's album in the background and shows its progress. The start
 * button disables itself, pauses the wizard's refresh task, and takes a fresh estimator and the
 * order session. A worker thread then uploads and picks the success, error or abort handler from
 * the final state. While on screen, the panel is registered with the event bus. Its refresh()
 * reads the session's percentages into three bars, shows or hides a download section, swaps a
 * thumbnail of the current photo, and updates the time label at most about once per second.
 * refresh() does nothing until the start button has set orderSession.
 */
package app.wizard.photos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import base.util.i18n.Messages;
import app.core.util.DurationFormat;
import app.core.util.TransferEstimator;
import app.util.event.EventBus;
import app.util.event.FocusTarget;
import app.ui.AppFonts;
import app.ui.HtmlPane;
import app.suite.widgets.TitledPanel;
import app.client.gui.wizard.WizardControl;
import app.client.gui.wizard.WizardStep;
import app.client.photos.sync.album.Album;
import app.client.photos.sync.service.LoginResult;
import app.client.photos.model.Photo;
import app.core.client.ui.PhotoView;
import ui.wizard.OrderWizard;

/**
 * Attente d'envoi des fichiers selectionnes.
 */

public class SendPhotosPanel extends JPanel
        implements WizardStep, AncestorListener, FocusTarget,
        ActionListener {
    /**
     * Wizard dans la quelle se trouve le panneau.
     */

    private OrderWizard wizard;

    /**
     * Its text is replaced by the "running" message when the transfer starts.
     */
    private HtmlPane textLabel;

    /**
     * Child order matters to refresh(). It starts as button, strut, global panel, strut, current
     * panel, strut; the download panel and its strut are inserted at indexes 2 and 3.
     */
    private JPanel sendPanel;

    private JButton startButton;

    private JLabel downloadLabel;

    private JProgressBar downloadBar;

    /**
     * Built in buildUi but only inserted into sendPanel by refresh() while the download is below
     * 100.
     */
    private JPanel downloadPanel;

    /**
     * True while the download panel and its strut occupy indexes 2 and 3 of sendPanel.
     */
    private boolean progressShown = false;

    private JLabel globalLabel;

    private JProgressBar globalBar;

    private JLabel timeLabel;

    private JLabel currentLabel;

    private JProgressBar currentBar;

    /**
     * Null until a current photo is first reported; it is appended at the end of sendPanel.
     */
    private PhotoView photoView;

    /**
     * Null until the start button is pressed; refresh() checks it before reading any progress.
     */
    private LoginResult orderSession;

    /**
     * Created anew at each start, so elapsed and remaining times count from that press.
     */
    private TransferEstimator estimator;

    /**
     * 0 means no time update yet; after the first update it advances in steps of 1000 ms.
     */
    private long lastUpdate = 0L;

    public SendPhotosPanel(OrderWizard wizard) {
        super();

        this.wizard = wizard;

        buildUi();

        addAncestorListener(this);
    }

    public String getTitle() {
        return Messages.getInstance().getText("wizard_order.send_photos_steptitle");
    }

    public JPanel getPanel() {
        return this;
    }

    private void buildUi() {
        setBorder(BorderFactory.createTitledBorder(getTitle()));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Texte d'explication.

        textLabel = new HtmlPane(Messages.getInstance().getText(
                "wizard_order.send_photos_text"), 512);
        textLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(textLabel);

        add(Box.createVerticalStrut(10));

        // Creation du panel "Envoi des photos".

        sendPanel = new TitledPanel(Messages.getInstance().getText(
                "wizard_order.send_photos_title"));
        sendPanel.setBackground(new Color(64, 160, 96));
        sendPanel.setLayout(new BoxLayout(sendPanel, BoxLayout.Y_AXIS));
        sendPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Bouton d'envoi.

        startButton = new JButton(Messages.getInstance().getText(
                "wizard_order.send_photos_start_button"));
        startButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        startButton.setActionCommand("transfer");
        startButton.addActionListener(this);
        sendPanel.add(startButton);

        sendPanel.add(Box.createVerticalStrut(10));

        // Barre de progression du telechargement (cree ici, ajoutee plus tard).
        {
            downloadPanel = new JPanel();
            downloadPanel.setOpaque(false);
            downloadPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
            downloadPanel.setLayout(new BoxLayout(downloadPanel,
                    BoxLayout.Y_AXIS));

            downloadLabel = new JLabel(Messages.getInstance().getText(
                    "wizard_order.send_photos_download_progress"));
            downloadLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            downloadPanel.add(downloadLabel);

            downloadBar = new JProgressBar();
            downloadBar.setAlignmentX(Component.LEFT_ALIGNMENT);
            // A maximum size stops the vertical BoxLayout from stretching the bar; the other bars
            // get the same cap.
            downloadBar.setMaximumSize(new Dimension(256, 24));
            downloadPanel.add(downloadBar);
        }

        // Creation du panel "progression globale".
        {
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.setAlignmentX(Component.CENTER_ALIGNMENT);
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // A single space gives the label a line of height before its real text is set, so the
            // layout does not jump.
            globalLabel = new JLabel(" ");
            globalLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(globalLabel);

            globalBar = new JProgressBar();
            globalBar.setAlignmentX(Component.LEFT_ALIGNMENT);
            globalBar.setMaximumSize(new Dimension(256, 24));
            panel.add(globalBar);

            timeLabel = new JLabel(" ");
            timeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            timeLabel.setFont(AppFonts.small);
            panel.add(timeLabel);

            sendPanel.add(panel);
        }

        sendPanel.add(Box.createVerticalStrut(10));

        // Creation du panel "progression courante".
        {
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.setAlignmentX(Component.CENTER_ALIGNMENT);
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // Divers controles.

            currentLabel = new JLabel(" ");
            currentLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(currentLabel);

            currentBar = new JProgressBar();
            currentBar.setAlignmentX(Component.LEFT_ALIGNMENT);
            currentBar.setMaximumSize(new Dimension(256, 24));
            panel.add(currentBar);

            sendPanel.add(panel);
        }

        sendPanel.add(Box.createVerticalStrut(10));

        add(sendPanel);
    }

    /**
     * When the wizard shows this step, Back is turned off and Next is turned on. Otherwise
     * the controls keep their current state.
     */
    public void onNavigate(boolean shown, WizardControl control) {
        if (shown) {
            control.setBackEnabled(false);
            control.setNextEnabled(true);
        }
    }

    /**
     * Only the start button is registered here. Disabling it first means a second press cannot
     * launch a second upload thread.
     */
    public void actionPerformed(ActionEvent event) {
        // Le bouton start vient d'etre actionne.

        startButton.setEnabled(false);
        startButton.setText(Messages.getInstance().getText(
                "wizard_order.send_photos_running_title"));

        textLabel.setHtml(Messages.getInstance().getText("wizard_order.send_photos_running_text"));

        globalLabel.setText(Messages.getInstance().getText(
                "wizard_order.send_photos_global_progress").replaceAll(
                "%SERVICE_NAME%", wizard.getService().getName()));

        // Suspend le rafraichissement pendant les transferts.
        wizard.getRefreshTask().setEnabled(false);

        // Read on the event thread and captured as final for the worker thread.
        final Album photos = wizard.getOrderContent();

        estimator = new TransferEstimator();
        orderSession = wizard.getOrderSession();

        // Lance le transfert en arriere plan.

        new Thread("Order Session") {
            // upload() blocks this worker thread. The outcome handlers below also run on this
            // thread and pass their dialogs and navigation to the Swing event thread.
            public void run() {
                orderSession.setAlbum(photos);
                orderSession.upload();

                // A state other than these three calls no handler, and the button stays disabled.
                switch (orderSession.getState()) {
                case 2: // succes
                    onSuccess();
                    break;

                case 3: // erreur
                    onError();
                    break;

                case 4: // abandon
                    onAbort();
                    break;
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread, so checkSession may block there; only the next step or the error
     * dialog is passed to the event thread.
     */
    private void onSuccess() {
        if (wizard.getService().checkSession(orderSession))
            SwingUtilities.invokeLater(() -> wizard.showNextStep());
        else
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, Messages.getInstance().getText(
                    "wizard_order.send_photos_error_text"), Messages.getInstance().getText(
                    "koffeeware.error"), JOptionPane.ERROR_MESSAGE));
    }

    /**
     * The order is cancelled on the worker thread before the error dialog is queued.
     */
    private void onError() {
        wizard.getService().cancelOrder(orderSession);

        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, Messages.getInstance().getText(
                "wizard_order.send_photos_error_text"), Messages.getInstance().getText(
                "koffeeware.error"), JOptionPane.ERROR_MESSAGE));
    }

    /**
     * An abort cancels the order without any dialog.
     */
    private void onAbort() {
        wizard.getService().cancelOrder(orderSession);
    }

    /**
     * Registration follows visibility, as in the uninstall progress panel.
     */
    public void ancestorAdded(AncestorEvent event) {
        EventBus.getInstance().register(this);
    }

    public void ancestorMoved(AncestorEvent event) {
    }

    public void ancestorRemoved(AncestorEvent event) {
        EventBus.getInstance().unregister(this);
    }

    /**
     * Example: with dl at 40 and the section hidden, the download panel goes to index 2 and a
     * strut to index 3, pushing the global panel to index 4. When dl reaches 100, both removals
     * use index 2, because the first removal shifts the strut down into it.
     */
    public void refresh() {
        if (orderSession != null) {
            // Mise a jour de la progression.
            currentBar.setValue((int) orderSession.getUploadPercent());
            globalBar.setValue((int) orderSession.getPercentDone());

            int dl = (int) orderSession.getQueueProgress();
            downloadBar.setValue(dl);

            if ((dl < 100) && !progressShown) {
                // Affiche l'avancement du telechargement.
                sendPanel.add(downloadPanel, 2);
                sendPanel.add(Box.createVerticalStrut(10), 3);
                progressShown = true;
                revalidate();
            } else if ((dl >= 100) && progressShown) {
                // Cache l'avancement du telechargement.
                sendPanel.remove(2);
                // Removes the strut that slid into index 2 after the download panel was removed.
                sendPanel.remove(2);
                progressShown = false;
                revalidate();
            }

            // The queue progress is read again and overwrites the value set above.
            downloadBar.setValue((int) orderSession.getQueueProgress());

            // Description de l'element en cours.
            Photo p = orderSession.getCurrentPhoto();
            Photo sp = null;

            if (photoView != null)
                sp = photoView.getPhoto();

            // Compared by identity; the same Photo object means no change.
            if (sp != p) {
                // Removing the view leaves currentLabel showing the last photo's name.
                if ((p == null) && (photoView != null)) {
                    // Retrait de la photo precedente.
                    sendPanel.remove(photoView);
                    photoView = null;
                } else if (p != null) {
                    // An existing view is reused for the new photo rather than rebuilt.
                    if (photoView != null)
                        photoView.setPhoto(p);
                    else {
                        // Appended after the last strut, so the thumbnail sits at the bottom of
                        // sendPanel.
                        photoView = new PhotoView(p, 128, 128);
                        photoView.setAlignmentX(Component.CENTER_ALIGNMENT);
                        sendPanel.add(photoView);
                        revalidate();
                    }

                    currentLabel.setText(Messages.getInstance().getText(
                            "wizard_order.send_photos_current_progress")
                            .replace("%PHOTO_NAME%", p.getName()));
                }
            }
        }

        // Temps restant.

        if ((orderSession != null) && (System.currentTimeMillis() > lastUpdate)) {
            // The first pass sets lastUpdate to now; later passes add 1000 ms. For example, the
            // first update at 10,000 sets lastUpdate to 10,000, and a refresh at 10,500 then
            // updates and moves it to 11,000. A refresh at 10,800 is skipped, and one at 11,200
            // updates and moves it to 12,000.
            if (lastUpdate == 0L)
                lastUpdate = System.currentTimeMillis();
            else
                lastUpdate += 1000L;

            if (estimator != null) {
                // getPercentDone is on a 0–100 scale, so dividing by 100 gives the estimator a
                // fraction.
                estimator.update(orderSession.getPercentDone() / 100.0);
                long remaining = estimator.getRemainingTime();

                // A negative remaining time means no estimate is available, so the elapsed time is
                // shown instead.
                if (remaining >= 0L)
                    timeLabel.setText(Messages.getInstance().getText(
                            "wizard_order.send_photos_time_remaining")
                            + " " + DurationFormat.format(remaining));
                else
                    timeLabel.setText(Messages.getInstance().getText(
                            "wizard_order.send_photos_time_elapsed")
                            + " "
                            + DurationFormat.format(estimator.getElapsedTime()));
            }
        }
    }
}
