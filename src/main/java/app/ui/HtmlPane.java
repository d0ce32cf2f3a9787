package app.ui;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A short HTML text, wrapped at a fixed width and drawn in the component's font; not opaque.
 */
public class HtmlPane extends JLabel {
    private String html;
    private int width;
    private boolean wrapping = true;

    /** Shows the HTML text wrapped at the given width in pixels. */
    public HtmlPane(String html, int width) {
        this.width = width;
        setOpaque(false);
        setVerticalAlignment(TOP);
        setHtml(html);
    }

    /** Replaces the text. */
    public void setHtml(String html) {
        this.html = html == null ? "" : html;
        setText("<html>" + this.html + "</html>");
        revalidate();
        repaint();
    }

    /** Turns the wrapping at the width on or off. */
    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
        revalidate();
    }

    /** While wrapping: the width, and the height the text takes at that width. */
    public Dimension getPreferredSize() {
        View view = (View) getClientProperty(BasicHTML.propertyKey);
        if (!wrapping || view == null || isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Insets insets = getInsets();
        view.setSize(width, 0);
        return new Dimension(width + insets.left + insets.right, (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom);
    }

    /** While wrapping: no wider than the width. */
    public Dimension getMaximumSize() {
        return wrapping && !isMaximumSizeSet() ? getPreferredSize() : super.getMaximumSize();
    }
}
