/*
 * Shows a modal warning dialog about the selected service, with its name filled into the title and
 * the first message by replacing %SERVICE_NAME%. A single Continue button opens the service's URL
 * in a browser and then disposes of the dialog. Closing the window disposes of it without opening
 * anything, because the default close action is turned off and windowClosing does the work. The
 * two constructors differ only in whether the owner is a JDialog or a JFrame; both build the
 * layout, pack, center on the owner and lock the size.
 */
package ui.wizard;

import java.awt.event.ActionListener;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import app.util.SwingUtil;
import app.util.browser.BrowserLauncher;
import base.util.i18n.Messages;
import app.ui.AppFonts;
import app.ui.HtmlPane;
import app.client.photos.sync.service.ServiceEntry;
import app.gui.Icons;

public class LoginWarningDialog extends JDialog
   implements ActionListener, WindowListener

  {
    private ServiceEntry service;
    
    public LoginWarningDialog(JDialog parent, ServiceEntry service) {
      // The third argument makes the dialog modal, so showing it blocks input to the owner until
      // it is disposed.
      super(
        parent, 
        Messages.getInstance().getText("wizard_order.createlogindialog_title").replaceAll(
            "%SERVICE_NAME%", service.getName()
        ), 
        true
      );
      this.service = service;
      buildLayout();

      // closing is handled by windowClosing
      
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      // Must be registered because the close operation is DO_NOTHING_ON_CLOSE; without
      // windowClosing the close button would have no effect.
      addWindowListener(this);
      // Packing comes before centering so the dialog has its final size when its position is
      // computed.
      pack();
      SwingUtil.center(this, parent);
      setResizable(false);
    }

    /**
     * Same steps as the JDialog constructor, for callers whose owner is a frame.
     */
    public LoginWarningDialog(JFrame parent, ServiceEntry service) {
     super(
        parent, 
        Messages.getInstance().getText("wizard_order.createlogindialog_title").replaceAll(
            "%SERVICE_NAME%", service.getName()
        ), 
        true
      );
      this.service = service;
      buildLayout();

      // closing is handled by windowClosing
      
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(this);
      pack();
      SwingUtil.center(this, parent);
      setResizable(false);
    }

    private void buildLayout() {
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      // Empty border with 20 pixels on top and 10 on the other sides around all the content.
      mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
      JPanel topArea = new JPanel();
      topArea.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      topArea.setLayout(new BoxLayout(topArea, BoxLayout.X_AXIS));
      // The warning icon and the text column are both top-aligned so they line up at the top of
      // the horizontal row.
      JLabel iconLabel = new JLabel(Icons.getInstance().getIcon("warning", 24));
      iconLabel.setAlignmentY(JComponent.TOP_ALIGNMENT);
      topArea.add(iconLabel);
      topArea.add(Box.createHorizontalStrut(10));
      
      JPanel textArea = new JPanel();
      textArea.setAlignmentY(JComponent.TOP_ALIGNMENT);
      textArea.setLayout(new BoxLayout(textArea, BoxLayout.Y_AXIS));
      HtmlPane warningPanel = new HtmlPane(
        Messages.getInstance().getText("wizard_order.createlogindialog_text1").replaceAll(
            "%SERVICE_NAME%", service.getName()
        ),
        384
      );
      warningPanel.setFont(AppFonts.body);
      // Each message sits beside a 16-pixel stepcurrent icon via SwingUtil.iconPanel, the warning
      // text first and the hint second.
      textArea.add(SwingUtil.iconPanel(Icons.getInstance().getIcon("stepcurrent", 16), warningPanel));
      textArea.add(Box.createVerticalStrut(10));
      HtmlPane hintPanel = new HtmlPane(
        Messages.getInstance().getText("wizard_order.createlogindialog_text2"),
        384
      );
      hintPanel.setFont(AppFonts.body);
      textArea.add(SwingUtil.iconPanel(Icons.getInstance().getIcon("stepcurrent", 16), hintPanel));
      
      topArea.add(textArea);
      mainPanel.add(topArea);
      mainPanel.add(Box.createVerticalStrut(20));
      
      // create button panel
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      buttonPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      // Leading glue pushes the single button to the right edge of the row.
      buttonPanel.add(Box.createHorizontalGlue());
      
      JButton createAccountButton = new JButton(
        Messages.getInstance().getText("koffeeware.continue")
      );
      // actionPerformed does not check the command; any action on this listener opens the URL.
      createAccountButton.setActionCommand("continue");
      createAccountButton.addActionListener(this);
      buttonPanel.add(createAccountButton);
      
      mainPanel.add(buttonPanel);
      getContentPane().add(mainPanel);
    }
    
    // ActionListener methods
    public void actionPerformed(java.awt.event.ActionEvent ae) {
      // open the service page in a web browser
      BrowserLauncher.openUrl(service.getUrl());
      // Disposal follows the browser call, so the modal dialog stays open until openUrl returns.
      dispose();
    }

    // WindowListener methods
    
    public void windowActivated(java.awt.event.WindowEvent windowEvent) {
    }
    
    public void windowClosed(java.awt.event.WindowEvent windowEvent) {
    }
    
    public void windowClosing(java.awt.event.WindowEvent windowEvent) {
      // Closing the window takes the same exit as Continue but skips opening the service page.
      dispose();
    }
    
    public void windowDeactivated(java.awt.event.WindowEvent windowEvent) {
    }
    
    public void windowDeiconified(java.awt.event.WindowEvent windowEvent) {
    }
    
    public void windowIconified(java.awt.event.WindowEvent windowEvent) {
    }
    
    public void windowOpened(java.awt.event.WindowEvent windowEvent) {
    }
  }
