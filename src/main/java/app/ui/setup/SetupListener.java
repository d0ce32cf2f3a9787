package app.ui.setup;

import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Interface for classes interested in setup results.
 */
public interface SetupListener {

    /**
     * These are indices into SignupPanel's field array. FIELD_FIRST and FIELD_SECOND share one
     * row, and FIELD_EMAIL gets extra hint labels.
     */
    int FIELD_FIRST = 0;
    int FIELD_SECOND = 1;
    int FIELD_EMAIL = 2;
    int FIELD_THIRD = 3;

    int MODE_SIGNUP = 10;
    int MODE_LOGIN = 11;
    int MODE_RESET = 12;
    int MODE_CHANGE = 13;

    /**
     * Called so that the client can perform validation on the user
     * data that has been entered. Returns the validation messages.
     */
    Vector validate(Properties props);

    /**
     * Called to register a new account with the given details.
     */
    void register(String email, char []passwd,
        boolean remember, Properties props);

    /**
     * Called with the given email and password.
     */
    void login(String email, char []passwd, boolean remember);

    /**
     * Called when the user has cancelled the setup proces.
     */
    void cancel();

    /**
     * Called with the login entered in the input step, to send its password reminder.
     */
    void remindPassword(String login);

    /**
     * Called by a navigator being built: the steps now run in it. Returns its login step.
     */
    JComponent loginStep(SetupNavigator navigator);
}
