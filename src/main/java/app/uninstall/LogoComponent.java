/*
 * Paints a fixed 400x64 banner with a light grey background, the 48-pixel logo near the left, and
 * a translucent white gradient over the top half.
 */
package app.uninstall;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import app.gui.Icons;

public class LogoComponent extends JComponent {
    private Icon logo;

    public LogoComponent() {
        super();

        // Cast to ImageIcon when painting, so the icon provider must return an ImageIcon here.
        logo = Icons.getInstance().getIcon("logo", 48);

        setBorder(BorderFactory.createLineBorder(Color.gray));
        setMinimumSize(new Dimension(400, 64));
        setPreferredSize(new Dimension(400, 64));
        setMaximumSize(new Dimension(400, 64));
        setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    /**
     * Paints three layers, each over the previous one. The logo goes at height/2 - iconHeight/2 on
     * both axes; with height 64 and a 48-pixel icon, that is (8, 8), giving equal top and left
     * margins.
     */
    public void paintComponent(Graphics graphics) {
        // Fond gris.

        graphics.setColor(new Color(224, 224, 224));
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // Logo.

        graphics.drawImage(((ImageIcon) logo).getImage(), getHeight()/2 -
                logo.getIconHeight()/2 , getHeight()/2 -
                logo.getIconHeight()/2, this);

        // Gradient.

        Graphics2D g2d = (Graphics2D) graphics;

        // White goes from alpha 192 at y=0 to alpha 32 at half height and fills only the top half,
        // so the lower half of the logo is left untinted.
        g2d.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 192), 0,
                getHeight()/2, new Color(255, 255, 255, 32)));
        graphics.fillRect(0, 0, getWidth(), getHeight()/2);
    }
}
