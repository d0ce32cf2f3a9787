package app.util;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Swing helpers.
 */
public class SwingUtil {
    /** Returns a button with a text and an icon; the icon may be null. */
    public static JButton createButton(String text, Icon icon) {
        return new JButton(text, icon);
    }

    /** Centres a window on the screen. */
    public static void centerWindow(Window window) {
        window.setLocationRelativeTo(null);
    }

    /** Places a window over its owner, or centres it on the screen when the owner is null. */
    public static void center(Window window, Window owner) {
        window.setLocationRelativeTo(owner);
    }

    /** Gives a window its icons in several sizes. */
    public static void setIcons(Window window, Image[] icons) {
        window.setIconImages(Arrays.asList(icons));
    }

    /** Returns a row with the icon at the top left and the component to its right. */
    public static JComponent iconPanel(Icon icon, JComponent component) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setAlignmentX(0);
        JLabel iconLabel = new JLabel(icon);
        iconLabel.setVerticalAlignment(JLabel.TOP);
        row.add(iconLabel, BorderLayout.WEST);
        row.add(component, BorderLayout.CENTER);
        return row;
    }

    /** Returns a row with the icon at the left and the label above the component. */
    public static JComponent createLabeledRow(String label, Icon icon, JComponent component) {
        JPanel column = new JPanel(new BorderLayout(0, 4));
        column.setOpaque(false);
        JLabel text = new JLabel(label);
        column.add(text, BorderLayout.NORTH);
        column.add(component, BorderLayout.CENTER);
        // The column stays at its preferred height at the top, so the field does not grow with the row.
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(column, BorderLayout.NORTH);
        return iconPanel(icon, top);
    }
}
