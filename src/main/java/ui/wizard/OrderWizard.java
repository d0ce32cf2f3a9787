package ui.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import app.client.gui.wizard.WizardControl;
import app.client.gui.wizard.WizardStep;
import app.client.photos.sync.album.Album;
import app.client.photos.sync.service.LoginResult;
import app.client.photos.sync.service.ServiceEntry;
import app.util.SwingUtil;
import app.wizard.photos.SendPhotosPanel;
import base.util.i18n.Messages;

/**
 * The order-prints wizard, a modal dialog over the main window: country, print service, login,
 * upload of the album's photos, order on the service's site, end. It keeps the chosen country and
 * service, the upload session the login gives, and the album to order.
 */
public class OrderWizard extends JDialog implements WizardControl, ActionListener {
    private app.album.Album album;
    private Locale locale;
    private ServiceEntry service;
    private LoginResult loginResult;
    private Product product;
    private ServiceSelectionPanel serviceSelectionPanel;
    private LoginOrderPanel loginOrderPanel;
    private WizardStep[] steps;
    private int current = -1;
    private CardLayout cards = new CardLayout();
    private JPanel cardPanel = new JPanel(cards);
    private JButton backButton = button("wizard_order.back", "back");
    private JButton nextButton = button("wizard_order.next", "next");

    /** Builds the wizard for the album over the given window, on its first step; setVisible(true) opens it. */
    public OrderWizard(Window owner, app.album.Album album) {
      super(owner, Messages.getInstance().getText("wizard_order.title"), ModalityType.APPLICATION_MODAL);
      this.album = album;
      serviceSelectionPanel = new ServiceSelectionPanel(this);
      loginOrderPanel = new LoginOrderPanel(this);
      steps = new WizardStep[] {new CountryPanel(this), serviceSelectionPanel, loginOrderPanel,
        new SendPhotosPanel(this), new OnsiteOrderPanel(this), new FinishedPanel()};
      for (int i = 0; i < steps.length; i++) {
        cardPanel.add(steps[i].getPanel(), Integer.toString(i));
      }
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(backButton);
      buttons.add(nextButton);
      getContentPane().add(cardPanel, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      showStep(0);
      pack();
      SwingUtil.center(this, owner);
    }

    private JButton button(String key, String command) {
      JButton b = new JButton(Messages.getInstance().getText(key));
      b.setActionCommand(command);
      b.addActionListener(this);
      return b;
    }

    /** Back and Next. Next logs in on the login step, and on the service step when the service asks no login. */
    public void actionPerformed(ActionEvent e) {
      if ("back".equals(e.getActionCommand())) {
        move(-1);
      } else if (steps[current] == loginOrderPanel) {
        loginOrderPanel.login();
      } else if ((steps[current] == serviceSelectionPanel) && !service.isLoginRequired()) {
        serviceSelectionPanel.attemptLogin();
      } else if (current == steps.length - 1) {
        dispose();
      } else {
        showNextStep();
      }
    }

    /** Goes one step in the direction, over the login step when the service asks no login. */
    private void move(int direction) {
      int next = current + direction;
      if ((steps[next] == loginOrderPanel) && !service.isLoginRequired()) {
        next += direction;
      }
      showStep(next);
    }

    /** Leaves the current step and shows the step at the index, with Back and Next on until the step switches them. */
    private void showStep(int index) {
      if (current >= 0) {
        steps[current].onNavigate(false, this);
      }
      current = index;
      cards.show(cardPanel, Integer.toString(index));
      setTitle(Messages.getInstance().getText("wizard_order.title") + " - " + steps[index].getTitle());
      nextButton.setText(Messages.getInstance().getText((index == steps.length - 1) ? "koffeeware.close" : "wizard_order.next"));
      setBackEnabled((index > 0) && (index < steps.length - 1));
      setNextEnabled(true);
      steps[index].onNavigate(true, this);
    }

    public void showNextStep() {
      move(1);
    }

    /** Closing stops the service step's polling and cancels an upload that is running. */
    public void dispose() {
      serviceSelectionPanel.stopPolling();
      if ((loginResult != null) && (loginResult.getState() == 1)) {
        loginResult.cancel();
      }
      super.dispose();
    }

    public void setNextEnabled(boolean enabled) {
      nextButton.setEnabled(enabled);
    }

    public void setBackEnabled(boolean enabled) {
      backButton.setEnabled(enabled);
    }

    public WizardControl getControl() {
      return this;
    }

    public Window getWindow() {
      return this;
    }

    /** Takes the locale of the chosen country; the service step lists the services for it. */
    public void setCountryLocale(Locale locale) {
      this.locale = locale;
      serviceSelectionPanel.refreshForLocale(locale);
    }

    /** Returns the chosen country, the first part of the saved default service. */
    public String getCountry() {
      return locale.getCountry();
    }

    public void setService(ServiceEntry service) {
      this.service = service;
    }

    public ServiceEntry getService() {
      return service;
    }

    public void setLoginResult(LoginResult loginResult) {
      this.loginResult = loginResult;
    }

    /** Returns the upload session of the login. */
    public LoginResult getOrderSession() {
      return loginResult;
    }

    /** Returns the photos to order: the album's shown photos. */
    public Album getOrderContent() {
      return new Album(album);
    }

    /** Prepares the order's product, the prints of the album. */
    public void prepareOrder() {
      product = new Product(album.toString());
    }

    public Product getProduct() {
      return product;
    }

    /** Returns the service step's polling, which is stopped while the photos are sent. */
    public RefreshTask getRefreshTask() {
      return new RefreshTask();
    }

    /** The product of an order. The program knows no price: the service prices the order on its site. */
    public static class Product {
      private String name;

      Product(String name) {
        this.name = name;
      }

      public String getName() {
        return name;
      }

      public int getPrice() {
        return 0;
      }
    }

    /** Switches the service step's polling off; the service list is complete once a service is chosen. */
    public class RefreshTask {
      public void setEnabled(boolean enabled) {
        if (!enabled) {
          serviceSelectionPanel.stopPolling();
        }
      }
    }
  }
