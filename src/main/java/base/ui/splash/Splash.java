package base.ui.splash;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The start-up picture: a borderless window in the middle of the screen.
 */
public class Splash {
    private static Splash instance;
    private JWindow window;

    public static synchronized Splash getInstance() {
        if (instance == null) {
            instance = new Splash();
        }
        return instance;
    }

    /** Shows the given picture. */
    public synchronized void setImage(Image image) {
        if (window == null) {
            window = new JWindow();
        }
        window.getContentPane().removeAll();
        window.getContentPane().add(new JLabel(new ImageIcon(image)));
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    /** Closes the picture, if shown. */
    public synchronized void close() {
        if (window != null) {
            window.dispose();
            window = null;
        }
    }
}
