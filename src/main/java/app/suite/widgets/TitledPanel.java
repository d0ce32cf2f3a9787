package app.suite.widgets;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import app.ui.AppFonts;

/**
 * A framed box whose title strip is drawn in the background colour, with the children below it.
 */
public class TitledPanel extends JPanel {
    private static final int STRIP = 22;
    private String title;

    /** A box with the given title. */
    public TitledPanel(String title) {
        this.title = title;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(STRIP + 6, 8, 8, 8));
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), STRIP);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        g.setColor(Color.white);
        g.setFont(AppFonts.BOLD);
        g.drawString(title == null ? "" : title, 8, STRIP - 7);
    }
}
