package app.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Shrinks icons to fit a box.
 */
public class ImageScaler {
    /** The icon shrunk to fit inside maxWidth x maxHeight, keeping its aspect ratio; a smaller icon keeps its size. */
    public static Icon scale(Icon icon, int maxWidth, int maxHeight) {
        double factor = Math.min(1.0, Math.min((double) maxWidth / icon.getIconWidth(), (double) maxHeight / icon.getIconHeight()));
        BufferedImage image = new BufferedImage(Math.max(1, (int) Math.round(icon.getIconWidth() * factor)), Math.max(1, (int) Math.round(icon.getIconHeight() * factor)), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.scale(factor, factor);
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(image);
    }
}
