/*
 * Supplies the texts and icons the setup steps show: the window title and side component, the
 * choice, login and signup texts, the labels and keys of the extra signup fields, the validation
 * messages, and the progress and result texts. SetupNavigator hands one instance to the step
 * panels it builds.
 */
package app.ui.setup;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The texts and icons of the setup steps.
 */
public interface SetupStrings {
    String title();
    JComponent sideComponent();
    String choiceText();
    String loginText();
    Icon loginIcon();
    String createText();
    Icon createIcon();
    String signupText();
    String headerText();
    Icon userIcon();
    Icon accountIcon();
    int fieldCount();
    String fieldLabel(int index);
    String fieldKey(int index);
    String emailHint();
    String emailNote();
    Icon hintIcon();
    String newsletterText();
    String emailLabel();
    String passwordLabel();
    String confirmLabel();
    String rememberText();
    String backText();
    Icon backIcon();
    String submitText();
    Icon submitIcon();
    String passwordMismatchText();
    String emailTooShortText();
    String passwordTooShortText();
    String passwordRejectedText();
    String errorTitle();
    String inputText();
    String inputLabel();
    String okText();
    String cancelText();
    Icon successIcon();
    Icon failureIcon();
    String successText();
    String failureText();
    String progressText();
    String progressBarText();
}
