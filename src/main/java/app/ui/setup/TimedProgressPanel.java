/*
 * Displays the progress text over a bar driven by wall-clock time rather than by any reported
 * progress. Registration with the EventBus happens when the panel joins a showing hierarchy, which
 * also records the start time, and is undone when it leaves. refresh then sets the bar from the
 * time since that start.
 */
package app.ui.setup;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import app.util.event.EventBus;
import app.util.event.FocusTarget;

public class TimedProgressPanel extends JPanel implements FocusTarget,
                                                          AncestorListener {

    private SetupStrings strings;
    private SetupListener listener;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private long startTime;

    public TimedProgressPanel(SetupStrings strings, SetupListener listener) {
        this.strings = strings;
        this.listener = listener;
        buildUi();
        addAncestorListener(this);
    }

    private void buildUi() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createVerticalGlue());
        messageLabel = new JLabel(strings.progressText());
        messageLabel.setAlignmentX(0.5f);
        add(messageLabel);
        add(Box.createVerticalStrut(10));
        progressBar = new JProgressBar(0, 100) {
            public Dimension getMaximumSize() {
                Dimension d = getPreferredSize();
                return new Dimension(Math.min(256, d.width), d.height);
            }
        };
        progressBar.setAlignmentX(0.5f);
        add(progressBar);
        add(Box.createVerticalGlue());
    }

    // AncestorListener implementation.

    public void ancestorAdded(AncestorEvent e) {
        EventBus.getInstance().register(this);
        // Resetting the start here means each fresh appearance begins the bar at zero.
        startTime = System.currentTimeMillis();
    }

    public void ancestorMoved(AncestorEvent e) {
    }

    public void ancestorRemoved(AncestorEvent e) {
        EventBus.getInstance().unregister(this);
    }

    // FocusTarget implementation.

    public void refresh() {
        long currentTime = System.currentTimeMillis();
        // The bar is full at twelve seconds and then wraps: 3000 ms gives 25, while 18000 ms gives
        // 150, and 150 modulo 101 is 49.
        progressBar.setValue((int)(((currentTime - startTime) * 100) / 12000) % 101);
    }
}
