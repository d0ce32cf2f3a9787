/*
 * Shows the wizard's last step, a titled panel whose card layout displays either a success message
 * or the gift card. The card is chosen each time the step is shown, from the giftMode value that
 * enableGiftMode can set.
 */
package ui.wizard;

import java.awt.CardLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import base.util.i18n.Messages;
import app.ui.HtmlPane;
import app.client.gui.wizard.WizardControl;
import app.client.gui.wizard.WizardStep;

/**
 * Last wizard step. When shown, it shows the card chosen by giftMode.
 */
public class FinishedPanel extends JPanel implements WizardStep {
    
    public static final int SUCCESS_CARD = 0;
    public static final int GIFT_CARD = 1;
    /**
     * Starts as SUCCESS_CARD; onNavigate reads this value each time the step is shown.
     */
    private int giftMode = SUCCESS_CARD;
    
    private CardLayout cardLayout;

    public FinishedPanel() {
      super();
      setBorder(BorderFactory.createTitledBorder(getTitle()));
      initCards();
    }
    
    public String getTitle() {
      return Messages.getInstance().getText("wizard_order.finished_steptitle");
    }
    
    public JPanel getPanel() {
      return this;
    }
    
    public void onNavigate(boolean shown, WizardControl control) {
      if (shown) {
        if (giftMode == SUCCESS_CARD) {
          cardLayout.show(this, "Success");
        }
        else {
          cardLayout.show(this, "Gift");
        }
      }
    }
    
    /**
     * Takes effect the next time the step is shown. Nothing here switches back to SUCCESS_CARD.
     */
    protected void enableGiftMode() {
      giftMode = GIFT_CARD;
    }
    
    private void initCards() {
        // The layout is stored in a field because onNavigate needs the same CardLayout instance to
        // switch cards.
        setLayout(cardLayout = new CardLayout());
        add(createSuccessPanel(), "Success");
    }
    
    private JPanel createSuccessPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      // 512 is passed to HtmlPane with the message text, as the other panels pass 384 or 400.
      HtmlPane successPanel = new HtmlPane(
        Messages.getInstance().getText("wizard_order.finished_text1"), 512
      );

      successPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      panel.add(successPanel);
      return panel;
    }
  }
