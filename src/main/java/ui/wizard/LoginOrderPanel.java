/*
 * Wizard step where the user either logs in to the selected print service with an existing account
 * or starts creating a new one. buildUi lays out the widgets once with empty texts, and onNavigate
 * later fills every title and text with the service name taken from the OrderWizard and loads any
 * login stored in the current profile. Typing in either form field calls back through
 * onFieldChanged, which enables the wizard's next button only while both fields are non-empty.
 * login writes the checkbox choices into the profile settings, asks the service to log in, and
 * either hands the result to the wizard and advances or shows an error dialog.
 */
package ui.wizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import app.util.browser.BrowserLauncher;
import base.util.i18n.Messages;
import app.ui.AppFonts;
import app.ui.CardLabel;
import app.ui.FieldListener;
import app.ui.FormField;
import app.ui.HtmlPane;
import app.suite.widgets.TitledPanel;
import app.client.gui.wizard.WizardControl;
import app.client.gui.wizard.WizardStep;
import app.client.photos.sync.service.LoginException;
import app.client.photos.sync.service.LoginResult;
import app.profile.Profile;
import app.boot.Kernel;
import app.gui.Icons;

/**
 * Initial panel for asking whether the user already has a customer account
 * on the printing service or whether one should be created.
 */
public class LoginOrderPanel extends JPanel
  implements WizardStep, ActionListener, FieldListener {

  /**
   * Parent wizard that supplies the current service, country, window and wizard control that every
   * method here reads.
   */
  private OrderWizard dialog;
  
  private HtmlPane header;
  private TitledPanel existingPanel;
  private TitledPanel newPanel;
  private JButton newButton;
  private HtmlPane existingText;
  private HtmlPane newText;
  private FormField loginField;
  private FormField passwordField;
  private JCheckBox savePasswordCheck;
  private JCheckBox rememberCheck;
  private ServiceSelector serviceSelector;

  /**
   * Construct the panel.
   * 
   * @param dialog the parent dialog
   */
  public LoginOrderPanel(OrderWizard dialog) {
    this.dialog = dialog;
    buildUi();
  }

  /**
   * Get the panel's title.
   * 
   * @return the title
   */
  public String getTitle() {
    return Messages.getInstance().getText("wizard_order.login_steptitle");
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
   * Build UI.
   */
  private void buildUi() {
    setBorder(BorderFactory.createTitledBorder(getTitle()));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    header = new HtmlPane("", 512);
    header.setAlignmentX(0f);
    add(header);

    add(Box.createVerticalStrut(10));

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.setAlignmentX(0f);

    existingPanel = new TitledPanel("");
    existingPanel.setPreferredSize(new Dimension(320, 224));
    existingPanel.setMaximumSize(new Dimension(320, 224));
    existingPanel.setMinimumSize(new Dimension(320, 224));
    existingPanel.setBackground(new Color(64, 96, 160));
    existingPanel.setLayout(new BoxLayout(existingPanel, BoxLayout.Y_AXIS));

    existingText = new HtmlPane("", 256);
    existingText.setAlignmentX(0f);
    existingPanel.add(existingText);

    existingPanel.add(Box.createVerticalStrut(10));

    loginField = new FormField(Messages.getInstance().getText(
        "wizard_order.login_already_customer_login"), "", this);
    loginField.setAlignmentX(0f);
    existingPanel.add(loginField);

    existingPanel.add(Box.createVerticalStrut(5));

    passwordField = new FormField(Messages.getInstance().getText(
      "wizard_order.login_already_customer_password"), "", this, true);
    passwordField.setAlignmentX(0f);
    existingPanel.add(passwordField);

    existingPanel.add(Box.createVerticalStrut(5));
    
    // Caps the row's maximum height at its preferred height, keeping the full maximum width, so
    // the vertical BoxLayout of existingPanel does not stretch the checkbox and link row taller.
    JPanel links = new JPanel() {
      public Dimension getMaximumSize() {
        Dimension preferred = super.getPreferredSize();
        Dimension max = super.getMaximumSize();
        return new Dimension(max.width, preferred.height);
      }
    };
    links.setLayout(new BoxLayout(links, BoxLayout.X_AXIS));
    links.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
    links.setAlignmentX(0f);
    links.setOpaque(false);
    
    savePasswordCheck =
      new JCheckBox(Messages.getInstance().getText("wizard_order.login_already_customer_save_password"), true);
    // Both checkboxes use the "default" command, which actionPerformed does not handle; their
    // state is only read when login runs.
    savePasswordCheck.setActionCommand("default");
    savePasswordCheck.addActionListener(this);
    savePasswordCheck.setAlignmentX(0f);
    savePasswordCheck.setOpaque(false);
    savePasswordCheck.setFont(AppFonts.small);
    links.add(savePasswordCheck);
    links.add(Box.createHorizontalGlue());
    links.add(new JLabel(Icons.getInstance().getIcon("help", 16)));
    // Clicks on this label arrive in actionPerformed with the "lostpassword" command.
    CardLabel lostPassword = new CardLabel(
      Messages.getInstance().getText("wizard_order.login_already_customer_lost_password"),
      this, "lostpassword");
    lostPassword.setFont(AppFonts.small);
    links.add(lostPassword);
    existingPanel.add(links);
    
    // Min, preferred and max are set to the same 320x224 size, so the two option panels keep that
    // size whatever space the dialog gives them.
    newPanel = new TitledPanel("");
    newPanel.setPreferredSize(new Dimension(320, 224));
    newPanel.setMaximumSize(new Dimension(320, 224));
    newPanel.setMinimumSize(new Dimension(320, 224));
    newPanel.setBackground(new Color(64, 96, 160));
    newPanel.setLayout(new BoxLayout(newPanel, BoxLayout.Y_AXIS));

    newText = new HtmlPane("", 256);
    newText.setAlignmentX(0.5f);
    newPanel.add(newText);

    newPanel.add(Box.createVerticalStrut(10));

    newButton = new JButton(Messages.getInstance().getText("wizard_order.login_new_customer_button"));
    newButton.setAlignmentX(0.5f);
    newButton.setActionCommand("create");
    newButton.addActionListener(this);
    newPanel.add(newButton);

    // The glue on both sides centres the new-customer panel and the login panel as a pair, with a
    // 10 pixel gap between them.
    panel.add(Box.createHorizontalGlue());
    panel.add(newPanel);
    panel.add(Box.createHorizontalStrut(10));
    panel.add(existingPanel);
    panel.add(Box.createHorizontalGlue());

    add(panel);
    add(Box.createVerticalStrut(20));
    
    JPanel serviceRemember = new JPanel();
    serviceRemember.setLayout(new BoxLayout(serviceRemember, BoxLayout.X_AXIS));
    serviceRemember.setAlignmentX(0f);
    
    JPanel rememberPanel = new JPanel();
    rememberPanel.setLayout(new BoxLayout(rememberPanel, BoxLayout.Y_AXIS));
    
    serviceSelector = new ServiceSelector(dialog, null, null, false);
    serviceSelector.setAlignmentX(0f);
    rememberPanel.add(serviceSelector);
    
    rememberCheck =
      new JCheckBox(Messages.getInstance().getText("wizard_order.login_remember_service"), true);
    rememberCheck.setActionCommand("default");
    rememberCheck.addActionListener(this);
    rememberCheck.setAlignmentX(0f);
    rememberPanel.add(rememberCheck);
    
    serviceRemember.add(Box.createHorizontalGlue());
    serviceRemember.add(rememberPanel);
    serviceRemember.add(Box.createHorizontalGlue());
    
    add(serviceRemember);
    
    add(Box.createVerticalStrut(5));
    
    add(Box.createVerticalGlue());

    // Reads the same PRINTSERVICE_DEFAULT key that login writes, so a previous run that stored
    // "NONE" starts this checkbox off.
    Profile profile = Kernel.getInstance().getCurrentProfile();
    // Uncheck the remember setting if remembering was turned off before.
    if (profile != null) {
      if (profile.getSettings()
          .getString("PRINTSERVICE_DEFAULT", "").equals("NONE")) {
        rememberCheck.setSelected(false);
      }
    }
  }

  /**
   * Set visibility.
   * 
   * @param visible whether the panel is visible
   * @param control the control object
   */
  public void onNavigate(boolean visible, WizardControl control) {
    // Runs whether the panel is being shown or hidden, and does nothing until the wizard has a
    // service; each text replaces the %SERVICE_NAME% placeholder with that service's name.
    if (dialog.getService() != null) {
      newPanel.setTitle(
        Messages.getInstance().getText("wizard_order.login_new_customer_title").
          replaceAll("%SERVICE_NAME%", dialog.getService().getName()));
      existingPanel.setTitle(
        Messages.getInstance().getText("wizard_order.login_already_customer_title").
          replaceAll("%SERVICE_NAME%", dialog.getService().getName()));
      existingText.setHtml(
        Messages.getInstance().getText("wizard_order.login_already_customer_text").
        replaceAll("%SERVICE_NAME%", dialog.getService().getName()));
      newText.setHtml(
        Messages.getInstance().getText("wizard_order.login_new_customer_text").
        replaceAll("%SERVICE_NAME%", dialog.getService().getName()));
      newButton.setText(
        Messages.getInstance().getText("wizard_order.login_new_customer_button").
          replaceAll("%SERVICE_NAME%", dialog.getService().getName()));
      serviceSelector.setService(dialog.getService());
      header.setHtml(
        Messages.getInstance().getText("wizard_order.login_text").
           replaceAll("%SERVICE_NAME%", dialog.getService().getName()));
      updateNextState();
      
      // Switch field description based on e-mail login.
      loginField.setLabel(dialog.getService().usesEmailLogin()
        ? Messages.getInstance()
            .getText("wizard_order.login_already_customer_e_mail")
        : Messages.getInstance().getText("wizard_order.login_already_customer_login"));
        
      // Load login data.
      Profile profile = Kernel.getInstance().getCurrentProfile();
      // Stored credentials are keyed by service id, e.g. id 7 reads PRINTSERVICE_LOGIN_7 and
      // PRINTSERVICE_PASSWORD_7; a missing entry comes back as an empty string, which clears the
      // field.
      if (profile != null) {
        String login = profile.getSettings()
            .getString("PRINTSERVICE_LOGIN_" + dialog.getService().getId(),
              "");
        String password = profile.getSettings()
            .getString("PRINTSERVICE_PASSWORD_" + dialog.getService().getId(),
              "");
        loginField.setValue(login);
        passwordField.setValue(password);
      }
    }
  }
  
  /**
   * Log in.
   */
  public void login() {
    // Needs dialog.getService() to be set, since every settings key and the login call use it.
    String login = loginField.getValue();
    String password = passwordField.getValue();
    
    // Credentials are stored only when the box is checked and both values are non-empty; in every
    // other case both stored entries for this service are overwritten with empty strings.
    if (savePasswordCheck.isSelected()
        && login.length() > 0
        && password.length() > 0) {
      Profile profile = Kernel.getInstance().getCurrentProfile();
      if (profile != null) {
        profile.getSettings().setString(
           "PRINTSERVICE_LOGIN_" + dialog.getService().getId(), login);
        profile.getSettings().setString(
           "PRINTSERVICE_PASSWORD_" + dialog.getService().getId(), password);                              
      }
    } else {
      Profile profile = Kernel.getInstance().getCurrentProfile();
      if (profile != null) {
        profile.getSettings().setString(
           "PRINTSERVICE_LOGIN_" + dialog.getService().getId(), "");
        profile.getSettings().setString(
           "PRINTSERVICE_PASSWORD_" + dialog.getService().getId(), "");                              
      }
    }
    
    // With the box checked the default becomes the country and service id joined by an underscore,
    // e.g. country "X" and id 7 give "X_7"; unchecked stores "NONE", which buildUi reads next
    // time.
    if (rememberCheck.isSelected()) {
      Profile profile = Kernel.getInstance().getCurrentProfile();
      if (profile != null) {
        profile.getSettings().setString(
           "PRINTSERVICE_DEFAULT", dialog.getCountry()
           + "_" + dialog.getService().getId());
      }
    } else {
      Profile profile = Kernel.getInstance().getCurrentProfile();
      if (profile != null) {
        profile.getSettings().setString(
           "PRINTSERVICE_DEFAULT", "NONE");
      }
    }
    
    // The service is asked even when the profile is null; saving settings and logging in are
    // independent.
    try {     
      LoginResult result = dialog.getService().login(
        loginField.getValue(), passwordField.getValue());
      // A null result is turned into a plain Exception so it falls into the catch below and shows
      // the generic server error.
      if (result == null) {
        throw new Exception();
      }
      // The result is given to the wizard before showNextStep, so the next step can read it.
      dialog.setLoginResult(result);
      dialog.showNextStep();
    } catch (Exception e) {
      if (e instanceof LoginException) {
        // Status 2 shows the invalid-login message and 3 the invalid-password message; any other
        // status, like any exception that is not a LoginException, shows the server error message.
        int status = ((LoginException) e).getCode();
        switch (status) {
        case 2:
          JOptionPane.showMessageDialog(this,
              Messages.getInstance()
               .getText("wizard_order.login_error_invalid_login"),
            Messages.getInstance().getText("koffeeware.error"),
            JOptionPane.ERROR_MESSAGE);
          break;
        case 3:
          JOptionPane.showMessageDialog(this,
              Messages.getInstance()
               .getText("wizard_order.login_error_invalid_password"),
            Messages.getInstance().getText("koffeeware.error"),
            JOptionPane.ERROR_MESSAGE);
          break;
        default:
          JOptionPane.showMessageDialog(this,
              Messages.getInstance()
              .getText("wizard_order.server_error"),Messages.getInstance().getText("koffeeware.error"),
            JOptionPane.ERROR_MESSAGE);
        }
      } else {
        JOptionPane.showMessageDialog(this,
            Messages.getInstance()
              .getText("wizard_order.server_error"),Messages.getInstance().getText("koffeeware.error"),
          JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Handle button click.
   * 
   * @param event the action event
   */
  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    if ("create".equals(command)) {
      // The warning dialog is built with the wizard's window as owner; a window that is neither a
      // JDialog nor a JFrame opens nothing.
      Window window = dialog.getWindow();
      if (window instanceof JDialog) {
        new LoginWarningDialog((JDialog) window, dialog.getService()).show();
      } else if (window instanceof JFrame) {
        new LoginWarningDialog((JFrame) window, dialog.getService()).show();
      }
    } else if ("lostpassword".equals(command)) {
      BrowserLauncher.openUrl(
        dialog.getService().getLostPasswordUrl());
    }
  }
  
  /**
   * Handle field change.
   * 
   * @param changedField the field that has changed
   */
  public void onFieldChanged(FormField changedField) {
    updateNextState();
  }
  
  /**
   * Update wizard's next button state.
   */
  private void updateNextState() {
    // Both fields must hold at least one character; whitespace counts, since values are not
    // trimmed.
    if (loginField.getValue().length() > 0
        && passwordField.getValue().length() > 0) {
      dialog.getControl().setNextEnabled(true);
    } else {
      dialog.getControl().setNextEnabled(false);
    }    
  }

}
