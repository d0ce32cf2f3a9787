package ui.popup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import app.ui.AppFonts;

/**
 * Small "web" button that opens a popup menu when pressed.
 */
public abstract class WebButton extends JComponent implements MouseListener {

  private static final Dimension SIZE = new Dimension(50, 20);
  private static final Color NORMAL_COLOR = new Color(32, 64, 128, 192);
  private static final Color HOVER_COLOR = new Color(64, 96, 160, 192);
  private static final Color BORDER_COLOR = new Color(0, 0, 0, 160);
  private static final Color TEXT_COLOR = Color.white; 
  private static final Color ACCENT_COLOR = Color.white;

  private boolean hovered = false;

  /**
   * Construct the button.
   */
  public WebButton() {
    addMouseListener(this);
    setMinimumSize(SIZE);
    setPreferredSize(SIZE);
    setMaximumSize(SIZE);
    setOpaque(false);
  }

  /**
   * Paint the button.
   * 
   * @param graphics the graphics context
   */
  public void paint(Graphics graphics) {
    Graphics2D g2 = (Graphics2D) graphics;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    if (hovered) {
      graphics.setColor(HOVER_COLOR);
    } else {
      graphics.setColor(NORMAL_COLOR);
    }
    graphics.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);

    g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 128), 0,
        getHeight() / 2, new Color(255, 255, 255, 32)));
    Shape clip = graphics.getClip();
    graphics.clipRect(0, 0, getWidth(), getHeight() / 2);
    graphics.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
    graphics.setClip(clip);

    graphics.setColor(BORDER_COLOR);
    graphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);

    graphics.setColor(TEXT_COLOR);
    graphics.fillPolygon(new int[] { 6, 12, 9 }, new int[] { 8, 8, 11 }, 3);
    graphics.setFont(AppFonts.small);
    graphics.drawString("web", 18, 14);

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_OFF);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
  }

  /**
   * Handle mouse click.
   * 
   * @param event the mouse event
   */
  public void mouseClicked(MouseEvent event) {
  }

  /**
   * Handle mouse enter.
   * 
   * @param event the mouse event
   */
  public void mouseEntered(MouseEvent event) {
    hovered = true;
    repaint();
  }

  /**
   * Handle mouse exit.
   * 
   * @param event the mouse event
   */
  public void mouseExited(MouseEvent event) {
    hovered = false;
    repaint();
  }

  /**
   * Handle mouse press.
   * 
   * @param event the mouse event
   */
  public void mousePressed(MouseEvent event) {
    createMenu().show(this, 0, getHeight());
  }

  /**
   * Handle mouse release.
   * 
   * @param event the mouse event
   */
  public void mouseReleased(MouseEvent event) {
  }

  /**
   * Create the popup menu.
   * 
   * @return the popup menu
   */
  public abstract JPopupMenu createMenu();

}
