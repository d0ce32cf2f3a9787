/*
 * Shows a task's progress in a dialog that a 250 ms Swing timer refreshes until the task reports
 * done. Each tick reads the title, label, progress and remaining-time caption from the task. The
 * Cancel button hands cancelling to the CancelListener.
 */
package base.ui.progress;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A dialog that polls a task with a Swing timer and shows its title, label, icon, progress and
 * remaining time, with a button that cancels it.
 */
public class ProgressDialog extends JDialog implements ActionListener {
    private ProgressTask task;
    private JLabel label;
    private JProgressBar bar = new JProgressBar(0, 100);
    private JLabel remaining = new JLabel(" ");
    private JButton cancelButton;
    private Timer timer = new Timer(250, this);
    /**
     * Taken at construction, this is the elapsed-time base for the remaining-time estimate.
     */
    private long startTime = System.currentTimeMillis();

    public ProgressDialog(Window owner, ProgressTask task, final CancelListener listener) {
        super(owner, task.getTitle());
        this.task = task;
        // The window's close box does nothing, so only the Cancel button ends the task.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        label = new JLabel(task.getLabel(), task.getIcon(), JLabel.LEADING);
        cancelButton = new JButton(task.getCancelText());
        cancelButton.setEnabled(task.isCancellable());
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button is disabled before the listener runs, so a second click cannot cancel
                // twice.
                cancelButton.setEnabled(false);
                listener.cancel();
            }
        });
        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        center.add(label, BorderLayout.NORTH);
        center.add(bar, BorderLayout.CENTER);
        center.add(remaining, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(cancelButton);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Texts are filled in before pack so the first layout fits them, and the width is at least
        // 400.
        update();
        pack();
        setSize(Math.max(getWidth(), 400), getHeight());
        timer.start();
    }

    /** Polls the task. */
    public void actionPerformed(ActionEvent e) {
        update();
    }

    private void update() {
        int progress = task.getProgress();
        setTitle(task.getTitle());
        label.setText(task.getLabel());
        bar.setIndeterminate(task.isIndeterminate() && !task.isDone());
        bar.setValue(progress);
        String time = "";
        // The bounds 1 to 99 keep progress 0 from dividing by zero and show no time at 100.
        if ((progress > 0) && (progress < 100)) {
            // For example, 30000 ms elapsed at progress 25 gives 30000*75/25/1000 = 90 seconds,
            // shown as " 1:30".
            long left = (System.currentTimeMillis() - startTime) * (100 - progress) / progress / 1000;
            time = " " + (left / 60) + ":" + ((left % 60 < 10) ? "0" : "") + (left % 60);
        }
        remaining.setText(task.getRemainingText() + time);
        if (task.isDone()) {
            // Once done, polling ends and cancelling is no longer offered.
            timer.stop();
            cancelButton.setEnabled(false);
        }
    }

    public void dispose() {
        // The timer is stopped so it stops polling the task after the dialog has gone.
        timer.stop();
        super.dispose();
    }
}
