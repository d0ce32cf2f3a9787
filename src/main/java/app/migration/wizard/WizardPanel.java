/*
 * Drives the three wizard cards, Options, Progress and Finished, held in a CardLayout, with Cancel
 * and Continue buttons below them. step records the current card as 0, 1 or 2 and decides what
 * Continue does. On Options, Continue logs in each selected account on a background thread, asking
 * for passwords as needed, and then shows Progress, whose appearance starts the export.
 * ProgressPanel later calls showFinished, and Continue on Finished cancels the exporter and closes
 * the frame. Cancel halts the exporter and ends the process.
 */
package app.migration.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import app.album.AlbumExporter;
import app.util.SwingUtil;
import base.util.i18n.Messages;

public class WizardPanel extends JPanel implements ActionListener
{
    private WizardFrame frame;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    /**
     * 0 is Options, 1 is Progress and 2 is Finished; step is changed only together with the card
     * shown.
     */
    private int step = 0;
    private JButton cancelButton;
    private JButton continueButton;

    public WizardPanel(WizardFrame frame)
    {
        this.frame = frame;
        buildUi();
    }

    private void buildUi()
    {
        BorderLayout layout = new BorderLayout();
        layout.setVgap(10);

        setLayout(layout);

        cardPanel = new JPanel();
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);

        // The first card added is the one shown at start, so Options must stay first.
        cardPanel.add(new OptionsPanel(frame), "Options");
        cardPanel.add(new ProgressPanel(this), "Progress");
        cardPanel.add(new FinishedPanel(), "Finished");
        add(cardPanel, BorderLayout.CENTER);

        JPanel bPanel = new JPanel();
        bPanel.setLayout(new BoxLayout(bPanel, BoxLayout.X_AXIS));
        bPanel.add(Box.createHorizontalGlue());

        cancelButton =
            SwingUtil.createButton(Messages.getInstance().getText("koffeeware.cancel"),
                null);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        continueButton =
            SwingUtil.createButton(Messages.getInstance().getText("koffeeware.continue"),
                null);
        continueButton.setActionCommand("continue");
        continueButton.addActionListener(this);

        bPanel.add(cancelButton);
        bPanel.add(Box.createHorizontalStrut(10));
        bPanel.add(continueButton);

        add(bPanel, BorderLayout.SOUTH);
    }

    protected void showFinished()
    {
        cardLayout.show(cardPanel, "Finished");
        // Cancel is turned off on the last card, which leaves Continue as the way to close.
        cancelButton.setEnabled(false);
        continueButton.setEnabled(true);
        step = 2;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        String ac = e.getActionCommand();

        if("cancel".equals(ac))
        {
            AlbumExporter.getInstance().halt();
            // The process ends right after the halt, so nothing after this runs.
            System.exit(0);
        }
        else if("continue".equals(ac))
        {
            switch(step)
            {
                case 0: // Options
                    // Disabled at once so that a second click cannot start a second login thread.
                    continueButton.setEnabled(false);
                    // Logins and password prompts can block, so they run off the event thread, and
                    // every UI change goes back through SwingUtilities.
                    Thread t = new Thread()
                    {
                        public void run()
                        {
                            for(Enumeration en = AlbumExporter.getInstance().getSelectedUsers(); en.hasMoreElements();)
                            {
                                final String user = (String) en.nextElement();
                                // Each account is first tried without a password, and only a
                                // failed login leads to the prompt.
                                boolean loggedIn = AlbumExporter.getInstance().login(user, null);

                                // Repeats until the login succeeds, so a wrong password brings the
                                // dialog back; Cancel is the only other way out.
                                while(!loggedIn)
                                {
                                    // The dialog is shown on the event thread; this thread waits
                                    // until it is closed.
                                    final PasswordDialog[] dialog = new PasswordDialog[1];
                                    try
                                    {
                                        // Because the dialog is modal, setVisible returns only
                                        // once the dialog is disposed; the one-element array lets
                                        // the Runnable hand the dialog back to this thread.
                                        SwingUtilities.invokeAndWait(new Runnable()
                                        {
                                            public void run()
                                            {
                                                dialog[0] = new PasswordDialog(frame, user);
                                                dialog[0].pack();
                                                SwingUtil.centerWindow(dialog[0]);
                                                dialog[0].setVisible(true);
                                            }
                                        });
                                    }
                                    catch(Exception x)
                                    {
                                        // A failure here ends the login thread, leaving the wizard
                                        // on Options with Continue disabled.
                                        throw new IllegalStateException(x);
                                    }
                                    PasswordDialog pd = dialog[0];

                                    if(pd.isCancelled())
                                    {
                                        AlbumExporter.getInstance().halt();
                                        System.exit(0);
                                    }
                                    else
                                    {
                                        loggedIn =
                                            AlbumExporter.getInstance().login(user, pd.getPassword());
                                    }
                                }
                            }

                            // Reached only once each selected account is logged in; with no
                            // account selected, it runs at once.
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    // Showing this card triggers ProgressPanel's ancestorAdded,
                                    // which starts the export.
                                    cardLayout.show(cardPanel, "Progress");
                                    step = 1;
                                    // During the export, Cancel is enabled only when the exporter
                                    // reports low space.
                                    cancelButton.setEnabled(AlbumExporter.getInstance().isLowSpace());
                                    continueButton.setEnabled(false);
                                }
                            });
                        }
                    };
                    t.start();
                    break;
                case 1: // Progress
                    // Nothing to do here, because Continue stays disabled while Progress is shown.
                    break;
                case 2: // Finished
                    // On the last card, Continue cancels the exporter and then releases the frame
                    // instead of exiting the process.
                    AlbumExporter.getInstance().cancel();
                    frame.setVisible(false);
                    frame.dispose();
                    break;
                default:
                    // NOOP
            }
        }
    }
}
