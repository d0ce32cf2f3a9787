/*
 * Runs the wizard step that lists the print services offered for the chosen country and lets the
 * user select one. refreshForLocale clears the list, shows a searching message and asks
 * ServiceRegistry for services; entries passed to queueService wait in a queue that a repeating
 * 100 ms Swing timer drains into addService, so list changes happen on the event thread.
 * addService drops duplicate keys, puts the profile's saved default first and selects it, and
 * places services in the UI language ahead of the others. selectService records the choice in the
 * OrderWizard and enables Next, and attemptLogin then logs in to that service and moves the wizard
 * on.
 */
package ui.wizard;

import java.awt.Dimension;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import app.boot.Kernel;
import base.util.i18n.Messages;
import app.ui.HtmlPane;
import app.client.gui.wizard.WizardControl;
import app.client.gui.wizard.WizardStep;
import app.client.photos.sync.service.LoginResult;
import app.client.photos.sync.service.ServiceEntry;
import app.client.core.remote.printservice.ServiceListener;
import app.client.core.remote.printservice.ServiceRegistry;
import app.profile.Profile;

public class ServiceSelectionPanel extends JPanel 
  implements WizardStep, ServiceListener, java.awt.event.ActionListener
  
  {
    private OrderWizard wizard;
    /**
     * Stays null until refreshForLocale first runs; getLocaleCountry then falls back to the
     * default locale's country.
     */
    private Locale locale = null;
    private HtmlPane headerLabel;
    
    private JPanel serviceList;
    private JScrollPane scrollPane;
    /**
     * Maps service key to entry for services already shown; it is used to ignore duplicates and to
     * tell whether any service has arrived.
     */
    private java.util.Hashtable servicesByKey;
    /**
     * Hand-off queue between queueService and the timer; Vector is synchronized, so adding and
     * removing need no extra locking.
     */
    private java.util.Vector pendingServices;
    
    private javax.swing.Timer pollTimer;

    public ServiceSelectionPanel(OrderWizard wiz) {
      super();
      wizard = wiz;
      servicesByKey = new java.util.Hashtable();
      pendingServices = new java.util.Vector();
      initLayout();
      ServiceRegistry.getInstance().addListener(this);
      // The timer fires actionPerformed on the Swing event thread every 100 ms until stopPolling
      // is called.
      pollTimer = new javax.swing.Timer(100, this);
      pollTimer.setRepeats(true);
      pollTimer.start();
    }
    
    public void useDefaultLocale() {
      Locale modelLocale = Messages.getInstance().getLocale();
     
      // Combines the UI language with the default locale's country, e.g. language "de" and default
      // country "AT" give de_AT.
      refreshForLocale(new Locale(
        modelLocale.getLanguage(), 
        Locale.getDefault().getCountry()
      ));  
      
    }
    
    private void initLayout() {
      setBorder(BorderFactory.createTitledBorder(getTitle()));
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      
      headerLabel = new HtmlPane(
        Messages.getInstance().getText("wizard_order.select_service_text"),
        512
      );
      headerLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      add(headerLabel);
      add(Box.createVerticalStrut(10));
      add(buildScrollArea());
    }
    
    private JComponent buildScrollArea() {
      // Create scrollable serviceList
      scrollPane = new JScrollPane(
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
      ) {
      
        // Keeps the width the scroll pane computes but fixes the preferred height at 384 pixels,
        // so a long list scrolls.
        public Dimension getPreferredSize() {
          Dimension d = super.getPreferredSize();
          return new Dimension(d.width, 384);
        }
      };
      
      scrollPane.getVerticalScrollBar().setBlockIncrement(120);
      scrollPane.getVerticalScrollBar().setUnitIncrement(7);
      
      
      serviceList = new JPanel();
      serviceList.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
      serviceList.setLayout(new BoxLayout(serviceList, BoxLayout.Y_AXIS));
      serviceList.setBackground(java.awt.Color.white);
      scrollPane.setViewportView(serviceList);
      scrollPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      return scrollPane;
    }
    
    public String getTitle() {
      return Messages.getInstance().getText("wizard_order.select_service_steptitle");
    }
    
    public JPanel getPanel() {
      return this;
    }
    
    public String getLocaleCountry() {
      if (locale == null)  {
        return Locale.getDefault().getCountry();
      }
      else {
        return locale.getCountry();
      }
    }

   public void onNavigate(boolean shown, WizardControl control) {
      if (shown) {
        // Next stays disabled on entry until a service has been chosen, either earlier or by
        // selectService.
        control.setNextEnabled(wizard.getService() != null);
      }
    }
    
    public void refreshForLocale(Locale l) {
      // Only a change of country rebuilds the list, and the first call always does because locale
      // is null; a change of language alone leaves the current list in place.
      if (
        locale == null  ||
        !l.getCountry().equals(locale.getCountry())
      ) {
        locale = l;
        // The old services and their keys are cleared together so addService treats the first new
        // arrival as the one that removes the searching label.
        serviceList.removeAll();
        servicesByKey.clear();
        headerLabel.setHtml(Messages.getInstance().getText("wizard_order.select_service_searching1"));
        HtmlPane searchingLabel = new HtmlPane( 
                Messages.getInstance().getText("wizard_order.select_service_searching2"), 400);
        
        searchingLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        serviceList.add(searchingLabel);
        // Starts the lookup for the new locale; the results arrive later through the queue and the
        // timer.
        ServiceRegistry.getInstance().refresh(l);
      }
    }
    
    public void queueService(ServiceEntry e) {
      pendingServices.addElement(e);
    }
    
    public void addService(ServiceEntry s) {
      boolean needComponent = false;
      // A service whose key is already shown is ignored, so repeated deliveries of one service add
      // only one row.
      if (!servicesByKey.containsKey(s.getKey())) {
        // The searching label is the only child before the first service, so it is removed just
        // once, on the first new key.
        if (servicesByKey.size() == 0) {
          // First time, clear the waiting panel
          serviceList.removeAll();
        }
        servicesByKey.put(s.getKey(), s);
        needComponent = true;
      }
      
      if (needComponent) {     
        ServiceSelector sc = new ServiceSelector(wizard, s, this, true);
        
        Profile currentProfile = Kernel.getInstance().getCurrentProfile();
        // The saved default is stored as country, underscore and service key, e.g. "DE_" followed
        // by the key; a match puts the row at the top, checked, and selects it.
        if (currentProfile != null && currentProfile.getSettings().getString("PRINTSERVICE_DEFAULT", "").equals(getLocaleCountry()+"_"+s.getKey())) {
          sc.setSelected(true);
          serviceList.add(sc, 0);
          serviceList.add(Box.createVerticalStrut(10), 1);
          selectService(sc);
        }
        else if (Messages.getInstance().getLocale().getLanguage().equals(s.getLanguage())) {
          boolean added = false;
          for (int i = 0; i < serviceList.getComponentCount(); i++) {
            java.awt.Component c = serviceList.getComponent(i);

            // find the first non-primary locale service and insert ahead of it
            if (c != null && c instanceof ServiceSelector) {
              ServiceSelector selector = (ServiceSelector)c;
              if (
                !Messages.getInstance().getLocale().getLanguage().equals(selector.getEntry().getLanguage())
              ) {
                serviceList.add(new ServiceSelector(wizard, s, this, true), i);
                serviceList.add(Box.createVerticalStrut(10), i + 1);
                added = true;
                break;
              }
            }
          } 

          // If every row already matches the UI language, or the list holds no selectors yet, the
          // new service goes at the end.
          if (!added) {
            serviceList.add(new ServiceSelector(wizard, s, this, true));
            serviceList.add(Box.createVerticalStrut(10));
          }
        }
        else {
          serviceList.add(new ServiceSelector(wizard, s, this, true));
          serviceList.add(Box.createVerticalStrut(10));
        }

        // Resetting the viewport view makes the scroll pane show the changed list.
        scrollPane.setViewportView(serviceList);
        headerLabel.setHtml(Messages.getInstance().getText("wizard_order.select_service_text"));
      }
    }
    
    /**
     * Unchecks every other selector row; the wizard update and the Next button sit inside the
     * loop, so they run once per child and do not run at all when the list has no children.
     */
    public void selectService(ServiceSelector s) {
      for (int i = 0; i < serviceList.getComponentCount(); i++) {
        if (serviceList.getComponent(i) instanceof ServiceSelector) {
          ServiceSelector selector = (ServiceSelector)serviceList.getComponent(i);
          if (selector != s) {
            selector.setSelected(false);
          }
        }
        wizard.setService(s.getEntry());
        wizard.getControl().setNextEnabled(true);
      }
    }
    
    public void showNoServices() {
      // Has effect only when no service has arrived; if some services are already listed, they
      // stay in place.
      if (servicesByKey.size() == 0) {
        // No service arrived, replace the waiting panel
        headerLabel.setHtml(
          Messages.getInstance().getText("wizard_order.select_service_no_service1")
        );
        HtmlPane searchingErrorPanel = new HtmlPane(Messages.getInstance().getText("wizard_order.select_service_no_service2"), 400);
        searchingErrorPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        serviceList.removeAll();
        serviceList.add(searchingErrorPanel);
        scrollPane.setViewportView(serviceList);
      }
      
    }

    public void showServerError() {
        // Unlike showNoServices, this always replaces the list and also forgets the known keys, so
        // the next service to arrive is treated as the first.
        serviceList.removeAll();
        servicesByKey.clear();
        headerLabel.setHtml(Messages.getInstance().getText("koffeeware.error"));
        HtmlPane errorPanel = new HtmlPane(Messages.getInstance().getText("wizard_order.server_error"), 400);
        errorPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        serviceList.add(errorPanel);
        scrollPane.setViewportView(serviceList);
    }
    
    /**
     * Removing the listener and stopping the timer ends the queue draining; services queued
     * afterwards are never added.
     */
    public void stopPolling() {
      pollTimer.removeActionListener(this);
      pollTimer.stop();
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      // Drains the queue in arrival order, taking index 0 each time until it is empty.
      while (pendingServices.size() > 0) {
        ServiceEntry s = (ServiceEntry)pendingServices.elementAt(0);
        pendingServices.removeElementAt(0);
        addService(s);
      }
    }

    public void attemptLogin() {
      try {
        // Logs in with null name and password; a null result leaves the wizard on this step with
        // no message.
        LoginResult result = wizard.getService().login(null, null);
        if (result != null) {
          wizard.setLoginResult(result);
          wizard.showNextStep();
        }
      }
      catch (Exception e) {
        // Any exception from the login is reported in a modal error dialog and the wizard stays on
        // this step.
        JOptionPane.showMessageDialog(this, Messages.getInstance().getText("wizard_order.server_error"),
          Messages.getInstance().getText("koffeeware.error"), JOptionPane.ERROR_MESSAGE);
      }
    }

  }
