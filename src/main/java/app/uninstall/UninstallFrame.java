/*
 * Runs the uninstaller as a stack of cards under a logo banner: option, delete, progress and
 * complete. Each card receives this frame and calls its methods to move on. One session is created
 * empty and is then started either with no account (showProgress) or with the login and password
 * from the delete card (startUninstall). The progress card polls getProgress and isFinished and
 * then calls showComplete. Closing the window by any path goes through close(), which finishes the
 * session only after completion, then disposes the window and tells the kernel to quit.
 */
package app.uninstall;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import base.util.i18n.Messages;
import app.boot.Kernel;
import app.core.client.kernel.uninstall.UninstallSession;
import app.gui.Icons;

/**
 * Fenetre de desinstallation.
 */

public class UninstallFrame extends JFrame implements WindowListener {
    private CardLayout cards;

    private JPanel cardPanel;

    private UninstallSession session;

    /**
     * Set only by showComplete; close() reads it to decide whether to call session.finish().
     */
    private boolean completed = false;

    public UninstallFrame() {
        super();

        // Construction de la session de desinstallation (session vide).

        session = new UninstallSession("", "", false);

        // The title-bar close button does nothing by itself, so windowClosing routes it through
        // close().
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);

        setTitle(Messages.getInstance().getText("uninstall.title"));
        setIconImage(Icons.getInstance().getIcon("logo", 16).getImage());

        buildUi();

        setResizable(false);
    }

    private void buildUi() {
        // Panel principal.

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Logo.

        panel.add(new LogoComponent());

        // Pile de panneaux.

        cardPanel = new JPanel();
        cardPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        cards = new CardLayout();
        cardPanel.setLayout(cards);
        // CardLayout displays the first card added, so the option card is shown first.
        cardPanel.add(new UninstallOptionPanel(this), "option");
        cardPanel.add(new DeleteAccountPanel(this), "delete");
        cardPanel.add(new UninstallProgressPanel(this), "progress");
        cardPanel.add(new UninstallCompletePanel(this), "complete");

        panel.add(cardPanel);

        getContentPane().add(panel);
    }

    protected void showOption() {
        cards.show(cardPanel, "option");
    }

    protected void showDelete() {
        cards.show(cardPanel, "delete");
    }

    /**
     * The card is shown before the start, so the progress panel becomes visible and registers for
     * refreshes as the work begins.
     */
    protected void showProgress() {
        cards.show(cardPanel, "progress");

        // Lance l'appel dans un thread en arriere plan.

        session.clearAccount();
        session.start();
    }

    /**
     * Same order as showProgress, but the session first receives the account chosen for deletion.
     */
    protected void startUninstall(String deleteLogin, String deletePassword) {
        cards.show(cardPanel, "progress");

        // Lance l'appel dans un thread en arriere plan.

        session.setAccount(deleteLogin, deletePassword);
        session.start();
    }

    protected void showComplete() {
        completed = true;

        cards.show(cardPanel, "complete");
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowClosed(WindowEvent event) {
    }

    public void windowClosing(WindowEvent event) {
        close();
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowOpened(WindowEvent event) {
    }

    public int getProgress() {
        return session.getProgress();
    }

    public boolean isFinished() {
        return session.isFinished();
    }

    /**
     * On a cancel before completion, no finish is called; in both cases the window is disposed and
     * the kernel is told to quit.
     */
    protected void close() {
        if (completed)
            session.finish();

        dispose();
        Kernel.getInstance().onQuit();
    }
}
