/*
 * Shows a message above a progress bar that fills over twelve seconds while the panel is on
 * screen. Adding the panel to a showing hierarchy registers it with the shared EventBus and
 * restarts the clock, and removal unregisters it. Each refresh recomputes the bar from the elapsed
 * time alone.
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

public class TimedProgressBarPanel extends JPanel implements FocusTarget,
                                                             AncestorListener {

    private SetupStrings strings;
    private SetupListener listener;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private long startTime;

    public TimedProgressBarPanel(SetupStrings strings, SetupListener listener) {
        this.strings = strings;
        this.listener = listener;
        buildUi();
        addAncestorListener(this);
    }

    private void buildUi() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createVerticalGlue());
        messageLabel = new JLabel(strings.progressBarText());
        messageLabel.setAlignmentX(0.5f);
        add(messageLabel);
        add(Box.createVerticalStrut(10));
        progressBar = new JProgressBar(0, 100) {
            // Caps the width at 256 pixels so the centered bar is not stretched across the panel.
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
        // Elapsed milliseconds times 100 over 12000 gives a percentage: 6000 ms gives 50 and 12000
        // ms gives 100. The modulo wraps 12120 ms, which computes to 101, back to 0.
        progressBar.setValue((int)(((currentTime - startTime) * 100) / 12000) % 101);
    }
}
