package app.gui.logo;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.gui.Icons;

/**
 * The program's logo, as a side column or a header.
 */
public class LogoPanel extends JPanel {
    /** Shows the large logo at the top. */
    public LogoPanel() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(new JLabel(Icons.getInstance().getIcon("logo", 64)), BorderLayout.NORTH);
    }
}
