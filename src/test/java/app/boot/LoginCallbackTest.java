/*
 * Drives the login and signup screens of a real kernel against a local account service, run from
 * stubs/AccountService.java in its own JVM on a free port. Class setup points account.url at it
 * and user.home at a temporary folder, so all tests share one kernel, service and home. Before
 * each test a new login panel is shown in the main window. Tests fill fields and click buttons on
 * the event thread, then repeatedly check until the expected profile, dialog or result card
 * appears. Logins carry a running count so accounts from earlier tests never clash.
 */
package app.boot;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.core.util.store.AccountStore;
import app.service.request.CreateLoginRequest;
import app.service.request.FetchRequest;
import app.store.FileProfileStore;
import app.ui.setup.InputPanel;
import app.ui.setup.ResultPanel;
import app.ui.setup.SetupNavigator;
import app.ui.setup.SignupDialog;
import app.ui.setup.SignupPanel;

/** The setup jobs through LoginCallback and the login threads, against the account-service stand-in. */
public class LoginCallbackTest {
    /**
     * Shared by all tests and stopped only after the last one.
     */
    private static Process service;
    private static String url;
    private static Kernel kernel;
    private static File home;
    /**
     * Running number that makes each generated login unique within the run, since the service and
     * home folder keep every earlier account.
     */
    private static int count;
    /**
     * Root of the setup screens that the helpers search. A test may swap it for another navigator,
     * as the signup-dialog test does.
     */
    private JComponent navigator;
    private LoginTexts texts;

    @BeforeClass
    public static void startService() throws Exception {
        int port = freePort();
        // Launches the service source file with the java launcher of the running JVM, passing the
        // port, and returns once the port accepts connections.
        service = startStandIn(port, System.getProperty("java.home") + "/bin/java", "stubs/AccountService.java", "" + port);
        url = "http://127.0.0.1:" + port + "/";
        System.setProperty("account.url", url);
        home = Files.createTempDirectory("album-home").toFile();
        // Set before the kernel is fetched and its profile store opened, so the store lives under
        // this temporary home.
        System.setProperty("user.home", home.getPath());
        kernel = Kernel.getInstance();
        kernel.initProfileStore();
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    /** Shows the login panel in the main window, as Kernel.showLogin does. */
    @Before
    public void showLogin() throws Exception {
        // Restored because some tests point account.url at port 1, where nothing listens, to make
        // the service unreachable.
        System.setProperty("account.url", url);
        // Cleared so that waiting for a non-null current profile passes only after a new login or
        // signup.
        kernel.setCurrentProfile(null);
        LoginCallback callback = kernel.startGuiThread();
        texts = new LoginTexts(callback);
        navigator = callback.getLoginPanel();
        kernel.getGui().showPanel(navigator, callback);
    }

    @Test
    public void createsAccountWithProfileOnDisk() throws Exception {
        String login = create("secret1");
        assertEquals(login, kernel.getCurrentProfile().getLogin());
        assertEquals(login, kernel.getSettings().getString("profile.last_used", ""));
        assertTrue(kernel.getSettings().getLong("user.creation", 0) > System.currentTimeMillis() - 60000);
        // The profile store root sits beside the storage location: the location's parent joined
        // with the storage folder name.
        File storage = new File(kernel.getSettings().getString("kernel.storage.location", Settings.DEFAULT_STORAGE));
        File root = new File(storage.getParentFile(), Kernel.STORAGE_DIR_NAME);
        assertTrue(new FileProfileStore(root).getProfile(login).getAccount().getHash().length() > 0);
        // The password is kept in a separate account store under "profiles" in the home data
        // folder and must read back unchanged.
        assertEquals("secret1", new String(new AccountStore(new File(home, "." + AppInfo.getDirName()), "profiles").getPassword(login)));
    }

    @Test
    public void signupDialogCreatesAccountAtService() throws Exception {
        LoginCallback callback = kernel.startGuiThread();
        // The dialog is built and shown on the event thread and gets its own callback and texts,
        // not the ones from showLogin.
        JDialog dialog = onEdt(() -> {
            SignupDialog d = new SignupDialog(null, SignupDialog.WIDTH, new LoginTexts(callback), callback);
            d.display();
            return d;
        });
        // From here on the helpers work inside the dialog, so fillSignup finds the dialog's signup
        // panel instead of the main window's.
        navigator = find(dialog.getContentPane(), SetupNavigator.class).get(0);
        onEdt(() -> {
            click(navigator, "create");
            return null;
        });
        String login = create("secret6");
        assertEquals(login, kernel.getCurrentProfile().getLogin());
        // A code of 0 from a fetch shows that the service, not only the local store, knows the new
        // login.
        assertEquals(0, new FetchRequest(login).send().getCode());
        // The signup dialog should close itself once the account exists.
        waitFor(() -> !dialog.isDisplayable());
    }

    @Test
    public void logsInKnownProfileOffline() throws Exception {
        String login = create("secret2");
        // Shows a fresh login panel, because create left the main window logged in.
        showLogin();
        // Port 1 makes the service unreachable, so the login can succeed only from the profile
        // that create stored locally.
        System.setProperty("account.url", "http://127.0.0.1:1/");
        logIn(login, "secret2");
        waitFor(() -> kernel.getCurrentProfile() != null);
        assertEquals(login, kernel.getCurrentProfile().getLogin());
    }

    @Test
    public void logsInUnknownProfileAtService() throws Exception {
        String login = "remote" + (++count) + "@example.org";
        // Created at the service only, so the local store starts without it and the login has to
        // fetch it.
        assertEquals(0, new CreateLoginRequest(login, "secret3", "Rita", "Remote", login).send().getCode());
        assertNull(kernel.getProfileStore().getProfile(login));
        logIn(login, "secret3");
        waitFor(() -> kernel.getCurrentProfile() != null);
        assertEquals(login, kernel.getSettings().getString("profile.last_used", ""));
        assertNotNull(kernel.getProfileStore().getProfile(login).getAccount().getHash());
    }

    @Test
    public void rejectsWrongPassword() throws Exception {
        String login = "remote" + (++count) + "@example.org";
        new CreateLoginRequest(login, "secret4", "Rita", "Remote", login).send();
        logIn(login, "wrong-password");
        // The wrong-password dialog must appear, and disposing it lets later tests find their own
        // dialogs.
        dialog(texts.getWrongPasswordTitle()).dispose();
        assertNull(kernel.getCurrentProfile());
        assertNull(kernel.getProfileStore().getProfile(login));
    }

    @Test
    public void sendsReminderOnlyForKnownLogin() throws Exception {
        String login = "remote" + (++count) + "@example.org";
        new CreateLoginRequest(login, "secret5", "Rita", "Remote", login).send();
        assertTrue(remind(login));
        // Shows a fresh login panel, since the first reminder left the navigator on its result
        // card.
        showLogin();
        assertFalse(remind("nobody@example.org"));
    }

    @Test
    public void signupTellsTakenLoginFromUnreachableService() throws Exception {
        String login = "taken" + (++count) + "@example.org";
        new CreateLoginRequest(login, "secret7", "Rita", "Remote", login).send();
        // Uses invokeLater rather than onEdt so the test thread stays free to find and dispose the
        // dialog the submit raises, instead of waiting on the event thread.
        SwingUtilities.invokeLater(() -> fillSignup(login, "secret7", "secret7").submit());
        dialog(texts.getAlreadyExistsTitle()).dispose();
        System.setProperty("account.url", "http://127.0.0.1:1/");
        // With the service unreachable, a login that is not taken should be reported as service
        // unavailable rather than as taken.
        SwingUtilities.invokeLater(() -> fillSignup("other" + login, "secret7", "secret7").submit());
        dialog(texts.getServiceUnavailableTitle()).dispose();
        assertNull(kernel.getCurrentProfile());
    }

    @Test
    public void signupListsEveryProblemAndRegistersNothing() throws Exception {
        // "abc" is too short for a mail address, "short" is too short for a password, and "other"
        // does not match it, so one dialog should list all three problems.
        SwingUtilities.invokeLater(() -> fillSignup("abc", "short", "other").submit());
        List<String> messages = texts(dialog(texts.errorTitle()));
        assertTrue(messages.contains(texts.passwordMismatchText()));
        assertTrue(messages.contains(texts.emailTooShortText()));
        assertTrue(messages.contains(texts.passwordTooShortText()));
        SwingUtilities.invokeLater(() -> fillSignup("good@example.org", "pass\tword", "pass\tword").submit());
        messages = texts(dialog(texts.errorTitle()));
        // A password containing a tab is rejected with a single message ending in a space and the
        // rejected tab.
        assertEquals(List.of(texts.passwordRejectedText() + " \t"), messages);
        assertNull(kernel.getCurrentProfile());
    }

    /** Creates an account through the signup step and waits for the main window's profile. */
    private String create(String password) throws Exception {
        String login = "user" + (++count) + "@example.org";
        onEdt(() -> {
            fillSignup(login, password, password).submit();
            return null;
        });
        waitFor(() -> kernel.getCurrentProfile() != null);
        return login;
    }

    private SignupPanel fillSignup(String login, String password, String confirm) {
        // The non-password text fields are filled in component order with "Ann", "Smith", a mail
        // address and the login. The two password fields follow as password and confirmation.
        SignupPanel panel = find(navigator, SignupPanel.class).get(0);
        List<JTextField> fields = new ArrayList<>();
        for (JTextField f : find(panel, JTextField.class)) {
            // JPasswordField is also a JTextField, so it is filtered out here and filled
            // separately.
            if (!(f instanceof JPasswordField)) {
                fields.add(f);
            }
        }
        fields.get(0).setText("Ann");
        fields.get(1).setText("Smith");
        fields.get(2).setText("ann@example.org");
        fields.get(3).setText(login);
        find(panel, JPasswordField.class).get(0).setText(password);
        find(panel, JPasswordField.class).get(1).setText(confirm);
        return panel;
    }

    private void logIn(String login, String password) throws Exception {
        onEdt(() -> {
            LoginPanel panel = find(navigator, LoginPanel.class).get(0);
            // The login is typed into the combo box's editor, not picked from its list.
            find(panel, JComboBox.class).get(0).getEditor().setItem(login);
            find(panel, JPasswordField.class).get(0).setText(password);
            click(panel, "login");
            return null;
        });
    }

    /** Sends a reminder from the input step and returns whether the success card is shown. */
    private boolean remind(String login) throws Exception {
        onEdt(() -> {
            InputPanel panel = find(navigator, InputPanel.class).get(0);
            find(panel, JTextField.class).get(0).setText(login);
            click(panel, "ok");
            return null;
        });
        // Looked up off the event thread, then checked repeatedly until it shows.
        ResultPanel result = find(navigator, ResultPanel.class).get(0);
        waitFor(() -> result.isShowing());
        // Reads on the event thread whether the second child of the result's first component is
        // visible, which the caller takes as success.
        return onEdt(() -> ((Container) result.getComponent(0)).getComponent(1).isVisible());
    }

    /**
     * Clicks every button with this action command, in component order, not just the first.
     */
    private static void click(Container c, String command) {
        for (AbstractButton b : find(c, AbstractButton.class)) {
            if (command.equals(b.getActionCommand())) {
                b.doClick();
            }
        }
    }

    /**
     * Waits up to 20 seconds for a showing dialog with exactly this title. If several match, the
     * last one in window order is returned.
     */
    public static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    found[0] = (JDialog) w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Collects non-empty label texts in component order, then disposes the dialog, so callers need
     * not close it.
     */
    public static List<String> texts(JDialog dialog) throws Exception {
        List<String> texts = new ArrayList<>();
        for (JLabel l : find(dialog, JLabel.class)) {
            if (l.getText() != null && l.getText().length() > 0) {
                texts.add(l.getText());
            }
        }
        dialog.dispose();
        return texts;
    }

    /**
     * Searches depth-first over the children of c, excluding c itself. Nested matches come after
     * their ancestor.
     */
    public static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Runs code on the event thread and waits for it. A checked exception is rethrown there
     * wrapped in IllegalStateException, which invokeAndWait passes back inside an
     * InvocationTargetException. The cast is unchecked, so a wrong T fails only where the result
     * is used.
     */
    public static <T> T onEdt(Callable<T> code) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = code.call();
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        });
        return (T) result[0];
    }

    /**
     * Binding port 0 lets the system choose an unused port, and the socket is closed before the
     * port number is returned.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a stand-in's command and waits until it listens on the port. */
    public static Process startStandIn(int port, String... command) throws Exception {
        // inheritIO sends the service's output to the test's own console.
        Process process = new ProcessBuilder(command).inheritIO().start();
        waitFor(() -> {
            // A connection that opens means the service is listening, while a refused one makes
            // the loop try again.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception x) {
                return false;
            }
        });
        return process;
    }

    /**
     * The condition is checked before the first sleep, then every 100 ms. After 20 seconds the
     * next false result fails the test with "timed out".
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
