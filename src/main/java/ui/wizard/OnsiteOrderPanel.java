/*
 * Final wizard step that offers to place the order directly with the selected service. When shown
 * it fills its text and button with the service name and disables both next and back. Pressing the
 * button prepares the order, opens the service session, swaps the text, removes the button row and
 * enables next. A background thread then sends an OrderTask built from the service, session,
 * product and profile owner.
 */
package ui.wizard;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import base.util.i18n.Messages;
import app.ui.HtmlPane;
import app.client.gui.wizard.WizardControl;
import app.client.gui.wizard.WizardStep;
import app.boot.Kernel;
import app.suite.client.network.tasks.OrderTask;

/**
 * Panel for asking to directly order prints onsite.
 */
public class OnsiteOrderPanel extends JPanel implements WizardStep,
    ActionListener {

  private OrderWizard dialog;
  HtmlPane description;
  private JPanel onsitePanel;
  private JButton orderButton;

  /**
   * Construct the panel.
   * 
   * @param dialog the parent dialog
   */
  public OnsiteOrderPanel(OrderWizard dialog) {
    this.dialog = dialog;
    buildUi();
  }

  /**
   * Build UI.
   */
  private void buildUi() {
    setBorder(BorderFactory.createTitledBorder(getTitle()));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    description =
      new HtmlPane("", 384);
    description.setAlignmentX(0f);
    add(description);

    add(Box.createVerticalStrut(10));

    // Limits the row's height to its preferred height so the vertical BoxLayout does not stretch
    // the button row; width stays at the maximum.
    onsitePanel = new JPanel() {
      public Dimension getMaximumSize() {
        Dimension preferred = getPreferredSize();
        Dimension max = super.getMaximumSize();
        return new Dimension(max.width, preferred.height);
      }
    };
    onsitePanel.setAlignmentX(0f);
    onsitePanel.setLayout(new BoxLayout(onsitePanel, BoxLayout.X_AXIS));
    add(onsitePanel);

    orderButton = new JButton();
    orderButton.addActionListener(this);
    orderButton.setActionCommand("order");
    onsitePanel.add(Box.createHorizontalStrut(24));
    onsitePanel.add(orderButton);
    onsitePanel.add(Box.createHorizontalGlue());

    add(Box.createVerticalGlue());
  }

  /**
   * Get the page title.
   * 
   * @return the title
   */
  public String getTitle() {
    return Messages.getInstance().getText("wizard_order.onsite_steptitle");
  }

  /**
   * Get panel instance.
   * 
   * @return the panel instance
   */
  public JPanel getPanel() {
    return this;
  }

  /**
   * Set visibility.
   * 
   * @param visible whether the panel is visible
   * @param control the control object
   */
  public void onNavigate(boolean visible, WizardControl control) {
    if (visible) {
      if (dialog.getService() != null) {
        description.setHtml(
          Messages.getInstance().getText("wizard_order.onsite_text1").replaceAll(
              "%SERVICE_NAME%", dialog.getService().getName())
        );
        orderButton.setText(
          Messages.getInstance().getText("wizard_order.onsite_button")
            .replaceAll("%SERVICE_NAME%", dialog.getService().getName()));
      }
      // Navigation is locked both ways when the step is shown, so the user can only leave it after
      // pressing the order button.
      control.setNextEnabled(false);
      control.setBackEnabled(false);
    }
  }

  /**
   * Create order job.
   * 
   * @param event the action event
   */
  public void actionPerformed(ActionEvent event) {
    // prepareOrder runs before openSession, which is passed the wizard's order session; the
    // notification thread reads that session's id later.
    dialog.prepareOrder();
    dialog.getService()
        .openSession(dialog.getOrderSession());

    description.setHtml(
         Messages.getInstance().getText("wizard_order.onsite_text2")
            );
    // Removing the button row prevents a second press; revalidate and repaint are needed for the
    // layout to drop it.
    remove(onsitePanel);
    dialog.getControl().setNextEnabled(true);
    revalidate();
    repaint();

    // The OrderTask send runs on its own thread so the Swing event thread is not held while it
    // runs.
    new Thread("Order notification") {
      public void run() {
        new OrderTask(dialog.getService().getId(),
                      dialog.getService().getName(), dialog.getOrderSession().getSessionId(),
                      dialog.getProduct().getName(), dialog.getProduct().getPrice(),
                      Kernel.getInstance().getCurrentProfile().getOwner().getEmail()).send();
      }
    }.start();
  }

}
