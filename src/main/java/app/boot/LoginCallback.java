package app.boot;

import java.awt.Window;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import base.util.AppConfig;
import app.core.util.store.AccountStore;
import app.service.request.ReminderRequest;
import app.ui.setup.SetupListener;
import app.ui.setup.SetupNavigator;
import app.ui.setup.SetupWindow;

/**
 * Drives the setup steps in the main window or a SignupDialog: starts the login and account-creation threads, takes
 * their results, remembers logins and opens the main window after a login.
 */
public class LoginCallback implements SetupListener {
    private Kernel kernel;
    private LoginTexts texts;
    private AccountStore accounts;
    private SetupNavigator navigator;
    private String login;
    private char[] password;
    private boolean remember;

    public LoginCallback(Kernel kernel) {
        this.kernel = kernel;
        texts = new LoginTexts(this);
        accounts = new AccountStore(AppConfig.getInstance().getDataDir(), "profiles");
    }

    /** Builds the setup steps; the login step comes first when logins are remembered. */
    public JComponent getLoginPanel() {
        navigator = new SetupNavigator(texts, this, true);
        navigator.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (getLogins().hasMoreElements()) {
            navigator.goToStep(SetupNavigator.STEP_LOGIN);
        }
        return navigator;
    }

    /** Makes the given navigator, the main window's or a SignupDialog's, the one driven here. */
    public JComponent loginStep(SetupNavigator navigator) {
        this.navigator = navigator;
        return new LoginPanel(texts, this, navigator);
    }

    public Enumeration getLogins() {
        return accounts.getAccounts();
    }

    public char[] getPassword(String login) {
        return accounts.getPassword(login);
    }

    public Vector validate(Properties props) {
        return new Vector();
    }

    public void register(String login, char[] passwd, boolean remember, Properties props) {
        keep(login, passwd, remember);
        new CreateLoginThread(kernel.getProfileStore(), this, login, password.clone(), props.getProperty("first_name"), props.getProperty("last_name"), props.getProperty("e_mail"), Boolean.valueOf(props.getProperty("newsletter")).booleanValue()).start();
    }

    public void login(String login, char[] passwd, boolean remember) {
        keep(login, passwd, remember);
        navigator.setBusy(true);
        new LoginProcessThread(kernel.getProfileStore(), this, login, passwd).start();
    }

    private void keep(String login, char[] passwd, boolean remember) {
        this.login = login;
        this.password = passwd.clone();
        this.remember = remember;
    }

    public void cancel() {
        kernel.onClose();
    }

    /** Sends the password reminder of the login on its own thread and shows the result. */
    public void remindPassword(final String login) {
        new Thread("Password Reminder") {
            public void run() {
                final boolean sent = new ReminderRequest(login.trim()).send().getCode() == 0;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        navigator.showResult(sent);
                    }
                });
            }
        }.start();
    }

    /** Takes the result of the login thread, on that thread. */
    public void setResult(int status) {
        if (status == LoginProcessThread.STATUS_OK) {
            loggedIn();
        } else if (status == LoginProcessThread.STATUS_REJECTED) {
            fail(SetupNavigator.STEP_LOGIN, texts.getWrongPasswordTitle(), texts.getWrongPasswordMessage());
        } else if (status == LoginProcessThread.STATUS_UNAVAILABLE) {
            fail(SetupNavigator.STEP_LOGIN, texts.getServiceUnavailableTitle(), texts.getServiceUnavailableMessage());
        } else {
            fail(SetupNavigator.STEP_LOGIN, texts.getWrongLoginTitle(), texts.getWrongLoginMessage());
        }
    }

    /** Takes the result of the account-creation thread, on that thread. */
    public void setCreateResult(int status) {
        if (status == CreateLoginThread.STATUS_OK) {
            kernel.getSettings().setString("user.creation", Long.toString(System.currentTimeMillis()));
            loggedIn();
        } else if (status == CreateLoginThread.STATUS_REJECTED) {
            fail(SetupNavigator.STEP_SIGNUP, texts.getAlreadyExistsTitle(), texts.getAlreadyExistsMessage());
        } else {
            fail(SetupNavigator.STEP_SIGNUP, texts.getServiceUnavailableTitle(), texts.getServiceUnavailableMessage());
        }
    }

    /** Remembers the login, makes it the last used profile, closes a SignupDialog and opens the main window. */
    private void loggedIn() {
        accounts.setPassword(login, remember ? password : null);
        kernel.getGui().setPassword(password.clone());
        java.util.Arrays.fill(password, '\0');
        kernel.getSettings().setString("profile.last_used", login);
        Window steps = SwingUtilities.getWindowAncestor(navigator);
        if (steps instanceof SetupWindow) {
            steps.dispose();
        }
        kernel.onGuiStarted();
    }

    private void fail(final int step, final String title, final Object message) {
        java.util.Arrays.fill(password, '\0');
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                navigator.setBusy(false);
                navigator.goToStep(step);
                JOptionPane.showMessageDialog(navigator, message, title, JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
