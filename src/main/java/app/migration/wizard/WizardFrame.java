/*
 * Top-level window of the migration wizard, with a logo on the left and the WizardPanel on the
 * right inside a 10-pixel empty border. The frame has a fixed size and ignores its close box:
 * DO_NOTHING_ON_CLOSE is set and windowClosing does nothing, so only the wizard's own buttons
 * close it. Cancel ends the process, and Continue on the last card disposes the frame. The frame
 * passes itself to the wizard panel, which uses it as the parent for the folder chooser and the
 * password dialogs.
 */
package app.migration.wizard;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import app.util.SwingUtil;
import base.util.i18n.Messages;
import app.gui.Icons;
import app.gui.logo.LogoPanel;

public class WizardFrame extends JFrame implements WindowListener
{
    public WizardFrame()
    {
        buildLayout();

        addWindowListener(this);
        // Together with the empty windowClosing below, this keeps the window open when its close
        // box is clicked.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(Messages.getInstance().getText("migration.title"));
        setResizable(false);

        // The logo is supplied at five sizes, from 16 to 64 pixels, so the platform can pick the
        // size it needs.
        Image[] icons = new Image[]{
            ((ImageIcon) Icons.getInstance().getIcon("logo", 16)).getImage(),
            ((ImageIcon) Icons.getInstance().getIcon("logo", 24)).getImage(),
            ((ImageIcon) Icons.getInstance().getIcon("logo", 32)).getImage(),
            ((ImageIcon) Icons.getInstance().getIcon("logo", 48)).getImage(),
            ((ImageIcon) Icons.getInstance().getIcon("logo", 64)).getImage()
        };
        SwingUtil.setIcons(this, icons);
    }

    private void buildLayout()
    {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        p.add(new LogoPanel());
        p.add(Box.createHorizontalStrut(10));

        // The wizard sits in its own vertical box so that it stays left-aligned beside the logo.
        JPanel vPanel = new JPanel();
        vPanel.setLayout(new BoxLayout(vPanel, BoxLayout.Y_AXIS));

        // WizardPanel builds all three cards at once, so OptionsPanel reads the exporter's pending
        // accounts and folder while this constructor runs.
        WizardPanel wPanel = new WizardPanel(this);
        wPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        vPanel.add(wPanel);

        p.add(vPanel);
        getContentPane().add(p);
    }

    /*
       * (non-Javadoc)
       * 
       * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
       */
    public void windowOpened(WindowEvent event)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
     */
    public void windowClosing(WindowEvent event)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
     */
    public void windowClosed(WindowEvent event)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
     */
    public void windowIconified(WindowEvent event)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
     */
    public void windowDeiconified(WindowEvent event)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
     */
    public void windowActivated(WindowEvent event)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
     */
    public void windowDeactivated(WindowEvent event)
    {
    }

}
