/*
 * Supplies the localized texts and icons for the login and account-creation dialogs. Most getters
 * look up a Messages key at call time, so they follow the currently loaded bundles. Icons come
 * from Icons at fixed pixel sizes. The password and the saved logins are delegated to the
 * LoginCallback. The short SetupStrings names at the end forward to these getters, so changing a
 * key in one getter changes both names.
 */
package app.boot;

import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JComponent;

import base.util.i18n.Messages;
import app.ui.setup.SetupStrings;
import app.gui.Icons;
import app.gui.logo.LogoPanel;

/**
 * This class prepares the texts and sends them over to
 * the login dialog.
 */
public class LoginTexts implements SetupStrings {
    /**
     * Used only by getPassword and listLogins; every other getter ignores it.
     */
    private LoginCallback callback;

    public LoginTexts(LoginCallback callback) {
        this.callback = callback;
    }

    public String getNoProfileMessage() {
        return Messages.getInstance().getText("login.no_profile_detected");
    }

    public String getLoginTitle() {
        return Messages.getInstance().getText("login.login_or_create_title");
    }

    public Icon getHeaderIcon() {
        // Returns null, so the dialogs get no header icon here; getHeaderPanel supplies the logo
        // instead.
        return null;
    }

    /**
     * Reads the same key as getCreateAccountText.
     */
    public String getCreateAccountLabel() {
        return Messages.getInstance().getText("login.create_new_account");
    }

    public String getCreateMessage() {
        return Messages.getInstance().getText("login.create_message2");
    }

    public String getCreateTitle() {
        return Messages.getInstance().getText("login.create_title");
    }

    public JComponent getHeaderPanel() {
        // A new LogoPanel is built on each call, because a Swing component can have only one
        // parent at a time.
        return new LogoPanel();
    }

    public Icon getLoginIcon() {
        // Returns null, like getHeaderIcon.
        return null;
    }

    public String getLoginButtonText() {
        return Messages.getInstance().getText("login.login_or_create_button_login");
    }

    public String getLoginLabel() {
        return Messages.getInstance().getText("login.your_login");
    }

    public String getLoginMessage() {
        return Messages.getInstance().getText("login.login_message");
    }

    public String getLoginDialogTitle() {
        return Messages.getInstance().getText("login.login_title");
    }

    public String getOkButtonText() {
        return Messages.getInstance().getText("koffeeware.ok");
    }

    public String getPasswordLabel() {
        return Messages.getInstance().getText("login.your_password");
    }

    public String getRetypePasswordLabel() {
        return Messages.getInstance().getText("login.retype_password");
    }

    public String getSavePasswordLabel() {
        return Messages.getInstance().getText("login.save_password");
    }

    public char[] getPassword(String login) {
        // Returns whatever the callback holds for this login.
        return callback.getPassword(login);
    }

    public Enumeration listLogins() {
        return callback.getLogins();
    }

    public String getWrongLoginTitle() {
        return Messages.getInstance().getText("login.wrong_login_title");
    }

    public Object getWrongLoginMessage() {
        // Declared as Object but returns the message string, as do the other message getters typed
        // Object.
        return Messages.getInstance().getText("login.wrong_login_message");
    }

    public String getWrongPasswordTitle() {
        return Messages.getInstance().getText("login.wrong_password_title");
    }

    public Object getWrongPasswordMessage() {
        return Messages.getInstance().getText("login.wrong_password_message");
    }

    public String getPasswordMismatchTitle() {
        return Messages.getInstance().getText("login.password_mismatch_title");
    }

    public Object getPasswordMismatchMessage() {
        return Messages.getInstance().getText("login.password_mismatch_message");
    }

    public String getAlreadyExistsTitle() {
        return Messages.getInstance().getText("login.already_exists_title");
    }

    public Object getAlreadyExistsMessage() {
        return Messages.getInstance().getText("login.already_exists_message");
    }

    public String getCheckingLabel() {
        return Messages.getInstance().getText("login.checking_label");
    }

    public String getCreatingLabel() {
        return Messages.getInstance().getText("login.creating_label");
    }

    public String getCheckingTitle() {
        return Messages.getInstance().getText("login.checking_title");
    }

    public String getCreatingTitle() {
        return Messages.getInstance().getText("login.creating_title");
    }

    public String getServiceUnavailableTitle() {
        return Messages.getInstance().getText("login.login_service_unavailable_title");
    }

    public Object getServiceUnavailableMessage() {
        return Messages.getInstance().getText("login.login_service_unavailable_message");
    }

    public int getFieldCount() {
        // Must match the cases in getFieldLabel and getFieldKey; adding a field means changing all
        // three.
        return 3;
    }

    public String getFieldLabel(int index) {
        // Example: index 2 gives the e-mail label; an index outside 0 to 2 gives "".
        switch (index) {
        case 0:
            return Messages.getInstance().getText("koffeeware.your_first_name");

        case 1:
            return Messages.getInstance().getText("koffeeware.your_last_name");

        case 2:
            return Messages.getInstance().getText("koffeeware.your_e_mail");
        }
        return "";
    }

    public String getFieldKey(int index) {
        // The keys are fixed identifiers and are not translated; the indexes are the same as in
        // getFieldLabel.
        switch (index) {
        case 0:
            return "first_name";

        case 1:
            return "last_name";

        case 2:
            return "e_mail";
        }
        return "";
    }

    public Icon getPreviousStepIcon() {
        // The number is the icon size in pixels: 16 for small buttons, 24 for step and state
        // icons, 12 for bullets.
        return Icons.getInstance().getIcon("previousstep", 16);
    }

    public String getCreateAccountText() {
        return Messages.getInstance().getText("login.create_new_account");
    }

    public String getUseExistingAccountText() {
        return Messages.getInstance().getText("login.use_existing_account");
    }

    public Icon getStepDoneIcon() {
        // Same icon and size as getDoneIcon.
        return Icons.getInstance().getIcon("stepdone", 24);
    }

    public Icon getUserIcon() {
        return Icons.getInstance().getIcon("user", 24);
    }

    public Icon getKeyIcon() {
        return Icons.getInstance().getIcon("key", 24);
    }

    public String getCreateButtonText() {
        return Messages.getInstance().getText("koffeeware.create");
    }

    public String getRememberDialogText() {
        return Messages.getInstance().getText("login.remember_dialog_text");
    }

    public String getRememberDialogTitle() {
        return Messages.getInstance().getText("login.remember_dialog_title");
    }

    public Icon getHelpIcon() {
        return Icons.getInstance().getIcon("help", 16);
    }

    public String getRememberText() {
        return Messages.getInstance().getText("login.remember_text");
    }

    public String getCancelButtonText() {
        return Messages.getInstance().getText("koffeeware.cancel");
    }

    public Icon getDeleteIcon() {
        return Icons.getInstance().getIcon("delete", 24);
    }

    public Icon getDoneIcon() {
        return Icons.getInstance().getIcon("stepdone", 24);
    }

    public String getRememberContactingText() {
        return Messages.getInstance().getText("login.remember_contacting");
    }

    public String getRememberFailedText() {
        return Messages.getInstance().getText("login.remember_failed");
    }

    public String getRememberSuccessText() {
        return Messages.getInstance().getText("login.remember_success");
    }

    public String getErrorMessagesPath() {
        // A resource path returned as is, without a Messages lookup.
        return "messages/create_login_error.properties";
    }

    public String getChooseLoginText() {
        return Messages.getInstance().getText("login.create_choose_login");
    }

    public String getChoosePasswordText() {
        return Messages.getInstance().getText("login.create_choose_password");
    }

    public String getNewsletterText() {
        return Messages.getInstance().getText("login.create_newsletter_subscribe");
    }

    public String getEmailNoticeText() {
        return Messages.getInstance().getText("login.create_email_notice");
    }

    public String getCharsNotAllowedError() {
        return Messages.getInstance().getText("login.create_error_characters_not_allowed");
    }

    public String getLoginTooShortError() {
        return Messages.getInstance().getText("login.create_error_login_too_short");
    }

    public String getPasswordMismatchError() {
        return Messages.getInstance().getText("login.create_error_password_mismatch");
    }

    public String getPasswordTooShortError() {
        return Messages.getInstance().getText("login.create_error_password_too_short");
    }

    public Icon getNewIcon() {
        return Icons.getInstance().getIcon("new", 16);
    }

    public String getConfidentialityText() {
        return Messages.getInstance().getText("login.create_confidentiality");
    }

    public String getEmailPurposeText1() {
        return Messages.getInstance().getText("login.create_email_purpose1");
    }

    public String getEmailPurposeText2() {
        return Messages.getInstance().getText("login.create_email_purpose2");
    }

    public Icon getBulletIcon() {
        return Icons.getInstance().getIcon("bullet", 12);
    }

    public String getAppDirName() {
        // Forwards to AppInfo, which also names the bundle folder in Kernel.initialize.
        return AppInfo.getDirName();
    }

    // The names the setup steps call (SetupStrings), each the getter of the same text above.
    public String title() { return getLoginTitle(); }
    public JComponent sideComponent() { return getHeaderPanel(); }
    /**
     * The choice step shows the no-profile message.
     */
    public String choiceText() { return getNoProfileMessage(); }
    public String loginText() { return getLoginButtonText(); }
    public Icon loginIcon() { return getLoginIcon(); }
    public String createText() { return getCreateAccountText(); }
    public Icon createIcon() { return getNewIcon(); }
    /**
     * The sign-up text and the header reuse the create message and create title.
     */
    public String signupText() { return getCreateMessage(); }
    public String headerText() { return getCreateTitle(); }
    public Icon userIcon() { return getUserIcon(); }
    public Icon accountIcon() { return getKeyIcon(); }
    public int fieldCount() { return getFieldCount(); }
    public String fieldLabel(int i) { return getFieldLabel(i); }
    public String fieldKey(int i) { return getFieldKey(i); }
    public String emailHint() { return getEmailPurposeText1(); }
    public String emailNote() { return getEmailPurposeText2(); }
    public Icon hintIcon() { return getBulletIcon(); }
    public String newsletterText() { return getNewsletterText(); }
    /**
     * The e-mail field is labelled with the choose-login text, so the login is entered in the
     * e-mail field.
     */
    public String emailLabel() { return getChooseLoginText(); }
    public String passwordLabel() { return getChoosePasswordText(); }
    public String confirmLabel() { return getRetypePasswordLabel(); }
    /**
     * The remember option reuses the save-password label.
     */
    public String rememberText() { return getSavePasswordLabel(); }
    public String backText() { return getUseExistingAccountText(); }
    public Icon backIcon() { return getPreviousStepIcon(); }
    public String submitText() { return getCreateButtonText(); }
    public Icon submitIcon() { return getStepDoneIcon(); }
    public String passwordMismatchText() { return getPasswordMismatchError(); }
    /**
     * Reports the login-too-short error for a short e-mail.
     */
    public String emailTooShortText() { return getLoginTooShortError(); }
    public String passwordTooShortText() { return getPasswordTooShortError(); }
    /**
     * A rejected password shows the characters-not-allowed error.
     */
    public String passwordRejectedText() { return getCharsNotAllowedError(); }
    /**
     * The input step reuses the remember dialog text and the login label.
     */
    public String inputText() { return getRememberDialogText(); }
    public String inputLabel() { return getLoginLabel(); }
    public String okText() { return getOkButtonText(); }
    public String cancelText() { return getCancelButtonText(); }
    /**
     * Success uses the step-done icon and failure the delete icon, both at 24 pixels.
     */
    public Icon successIcon() { return getDoneIcon(); }
    public Icon failureIcon() { return getDeleteIcon(); }
    public String successText() { return getRememberSuccessText(); }
    public String failureText() { return getRememberFailedText(); }
    public String progressText() { return getRememberContactingText(); }
    /**
     * The progress bar reuses the creating label.
     */
    public String progressBarText() { return getCreatingLabel(); }
    /**
     * The only forwarding method that reads its key directly instead of calling a getter above.
     */
    public String errorTitle() { return Messages.getInstance().getText("login.create_error_title"); }
}
