/*
 * Second wizard card, showing export progress: an overall bar, a bar for the current step, the
 * current login, a status line and a time line. Becoming visible starts the shared AlbumExporter
 * and registers the panel on the EventBus as a FocusTarget. From then on, each refresh copies
 * figures from the exporter into the labels and bars. When the exporter reports that it is
 * finished, refresh asks the WizardPanel to show the last card, which hides this one and so
 * unregisters it.
 */
package app.migration.wizard;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import app.album.AlbumExporter;
import app.core.util.DurationFormat;
import app.util.event.EventBus;
import app.util.event.FocusTarget;
import base.util.i18n.Messages;
import app.ui.AppFonts;
import app.ui.HtmlPane;
import javax.swing.JProgressBar;

public class ProgressPanel extends JPanel implements AncestorListener, FocusTarget
{
    /**
     * Back reference used only to move the wizard to the finished card.
     */
    private WizardPanel wizard;
    private JProgressBar primaryProgress;
    private JProgressBar secondaryProgress;
    private JLabel statusLabel;
    /**
     * Stays null until the panel is first shown; refresh checks it before reading any figures.
     */
    private AlbumExporter migrationTask;
    private JLabel detailLabel;
    private JLabel timeLabel;

    public ProgressPanel(WizardPanel wizard)
    {
        this.wizard = wizard;
        buildUi();
        addAncestorListener(this);
    }

    private void buildUi()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JLabel title = new JLabel(Messages.getInstance().getText("migration.progress_title"));
        title.setFont(AppFonts.TITLE_FONT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(title);

        HtmlPane p = new HtmlPane(Messages.getInstance().getText("migration.progress_text"), 384);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(p);
        add(Box.createVerticalStrut(20));

        statusLabel = new JLabel("");
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(statusLabel);
        add(Box.createVerticalStrut(10));

        // Both bars keep JProgressBar's default range of 0 to 100, so the exporter's percentages
        // are set directly; a value of 45 fills the bar to 45 percent.
        primaryProgress = new JProgressBar();
        JPanel pp = new JPanel();
        pp.setAlignmentX(Component.LEFT_ALIGNMENT);
        pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
        // Glue on both sides centres the bar horizontally within the left-aligned row.
        pp.add(Box.createHorizontalGlue());
        pp.add(primaryProgress);
        pp.add(Box.createHorizontalGlue());
        add(pp);
        add(Box.createVerticalStrut(10));

        detailLabel = new JLabel("");
        detailLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(detailLabel);
        add(Box.createVerticalStrut(10));

        secondaryProgress = new JProgressBar();
        pp = new JPanel();
        pp.setAlignmentX(Component.LEFT_ALIGNMENT);
        pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
        pp.add(Box.createHorizontalGlue());
        pp.add(secondaryProgress);
        pp.add(Box.createHorizontalGlue());
        add(pp);
        add(Box.createVerticalStrut(10));

        timeLabel = new JLabel("");
        timeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(timeLabel);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.AncestorListener#ancestorAdded(javax.swing.event.AncestorEvent)
     */
    public void ancestorAdded(AncestorEvent event)
    {
        // This fires when the CardLayout makes the card visible, so the export starts only after
        // the wizard switches to this card. Registering after start means refresh calls arrive
        // only once the exporter is running.
        migrationTask = AlbumExporter.getInstance();
        migrationTask.start();
        EventBus.getInstance().register(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.AncestorListener#ancestorRemoved(javax.swing.event.AncestorEvent)
     */
    public void ancestorRemoved(AncestorEvent event)
    {
        // Hiding the card fires this, which stops further refresh calls from the EventBus.
        EventBus.getInstance().unregister(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.AncestorListener#ancestorMoved(javax.swing.event.AncestorEvent)
     */
    public void ancestorMoved(AncestorEvent event)
    {
    }

    /*
     * (non-Javadoc)
     *
     * @see app.util.event.FocusTarget#refresh()
     */
    public void refresh()
    {
        if(this.migrationTask != null)
        {
            // The top bar and the status label show the whole job, and the lower bar and the
            // detail label show the current step.
            primaryProgress.setValue(migrationTask.getTotalPercent());
            statusLabel.setText(migrationTask.getLogin());
            secondaryProgress.setValue(migrationTask.getPercent());
            detailLabel.setText(migrationTask.getStatusText());

            // Zero or more is shown as remaining time. A negative value falls back to the elapsed
            // time taken from getElapsedTime.
            long d = AlbumExporter.getInstance().getRemainingTime();

            // a negative value means no remaining time is known, so the elapsed time is shown
            if(d >= 0)
            {
                timeLabel.setText(Messages.getInstance().getText("wizard_order.send_photos_time_remaining") + " " + DurationFormat.format(d));
            }
            else
            {
                timeLabel.setText(Messages.getInstance().getText("wizard_order.send_photos_time_elapsed") + " " +
                    DurationFormat.format(AlbumExporter.getInstance().getElapsedTime()));
            }
        }

        // Finishing hands control back to the wizard, which switches to the last card and sets its
        // step to 2.
        if(migrationTask.isFinished())
        {
            wizard.showFinished();
        }
    }
}
