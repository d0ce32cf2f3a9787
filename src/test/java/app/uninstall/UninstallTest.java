/*
 * Runs the uninstall wizard in this JVM against the local account service process. setUp moves
 * user.home into a temporary folder, starts the service from stubs/AccountService.java on a free
 * port and points account.url at it; tearDown stops it and restores user.home. The first test
 * creates a remote account, stores its password locally and points the storage location at a
 * temporary album store. It then clicks through the wizard and waits for the close button. Finally
 * it checks that the local folders and the remote account are gone. The second test checks that
 * the delete-account box's default depends on the account's age.
 */
package app.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.boot.Kernel;
import app.boot.LoginCallbackTest;
import app.boot.Settings;
import base.util.i18n.Messages;
import app.core.client.kernel.AppPaths;
import app.core.util.store.AccountStore;
import app.service.request.CreateLoginRequest;
import app.service.request.FetchRequest;

/**
 * The uninstall wizard, run in this JVM with user.home set to a temporary folder, against the
 * account-service stand-in. Needs a display (xvfb-run).
 */
public class UninstallTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Static, so it is created and deleted by hand in setUp and tearDown rather than used as a
     * rule.
     */
    private static TemporaryFolder tmp = new TemporaryFolder();
    private static String userHome;
    private static Process service;

    @BeforeClass
    public static void setUp() throws Exception {
        tmp.create();
        // Kept so tearDown can restore it for later test classes in the same JVM.
        userHome = System.getProperty("user.home");
        // Set before any test touches Kernel or AppPaths, so the data directory checked later lies
        // under the temporary folder.
        System.setProperty("user.home", tmp.getRoot().getPath());
        int port = LoginCallbackTest.freePort();
        // Launches a second JVM that runs the single source file directly, passing it the port.
        service = LoginCallbackTest.startStandIn(port, System.getProperty("java.home") + "/bin/java", "stubs/AccountService.java", "" + port);
        // The trailing slash matters: the service takes the last path segment of the request as
        // its action.
        System.setProperty("account.url", "http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void tearDown() {
        service.destroy();
        System.setProperty("user.home", userHome);
        tmp.delete();
    }

    @Test
    public void removesLocalDataAndTheAccountWithTheBoxTicked() throws Exception {
        String login = "leaving@example.org";
        // Status 0 is what the account service replies for a new login; any other code means the
        // login already existed.
        assertEquals(0, new CreateLoginRequest(login, "secret", "Lee", "Ving", login).send().getCode());
        // The uninstall needs the stored password, because the service's delete action refuses a
        // password that does not match.
        new AccountStore(AppPaths.getDataDirectory(), "profiles").setPassword(login, "secret".toCharArray());
        Settings settings = Kernel.getInstance().getSettings();
        // Kept so the finally block can put the real setting back.
        String location = settings.getString("kernel.storage.location", Settings.DEFAULT_STORAGE);
        File storage = new File(tmp.getRoot(), "albums/store");
        // The kernel data folder sits next to the album store, under the same parent, so both are
        // checked for removal.
        File kdat = new File(storage.getParentFile(), Kernel.STORAGE_DIR_NAME);
        new File(storage, "records").mkdirs();
        new File(kdat, "profiles").mkdirs();
        settings.setString("kernel.storage.location", storage.getPath());
        // A creation time of now makes the account less than two days old, so the delete box
        // starts ticked and the account is removed.
        settings.setString("user.creation", Long.toString(System.currentTimeMillis()));
        // A one-element array, so the lambda on the Swing thread can hand the frame back to this
        // thread.
        UninstallFrame[] frame = new UninstallFrame[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new UninstallFrame();
                frame[0].pack();
                frame[0].setVisible(true);
                // Buttons are found by their localized text, so the message keys must match the
                // labels the frame shows.
                button(frame[0], "koffeeware.ok").doClick();
                button(frame[0], "koffeeware.continue").doClick();
            });
            // The uninstall runs on after the clicks return, so the test polls for the close
            // button for up to 30 seconds.
            long end = System.currentTimeMillis() + 30000;
            while (!button(frame[0], "koffeeware.close").isShowing()) {
                assertTrue("uninstall did not complete", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
            assertEquals(100, frame[0].getProgress());
            assertFalse(storage.exists());
            assertFalse(kdat.exists());
            assertFalse(AppPaths.getDataDirectory().exists());
            // Code 1 is the service's reply for an unknown login, which shows the account was
            // deleted remotely.
            assertEquals(1, new FetchRequest(login).send().getCode());
        } finally {
            settings.setString("kernel.storage.location", location);
            // Disposed on the Swing thread even when an assertion failed, so no frame is left over
            // for the next test.
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    @Test
    public void deleteBoxIsTickedForAnAccountCreatedLessThanTwoDaysAgo() {
        Settings settings = Kernel.getInstance().getSettings();
        // One day old gives a ticked box; three days old gives an unticked one.
        settings.setString("user.creation", Long.toString(System.currentTimeMillis() - DAY));
        // deleteBox takes the first check box found depth-first, so this test relies on the delete
        // box coming first in the panel.
        assertTrue(deleteBox(new UninstallOptionPanel(null)).isSelected());
        settings.setString("user.creation", Long.toString(System.currentTimeMillis() - 3 * DAY));
        assertFalse(deleteBox(new UninstallOptionPanel(null)).isSelected());
    }

    /**
     * Depth-first search that returns the first button whose text equals the localized text of
     * key, or null.
     */
    private static AbstractButton button(Component c, String key) {
        if ((c instanceof AbstractButton) && Messages.getInstance().getText(key).equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = button(child, key);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static JCheckBox deleteBox(Component c) {
        if (c instanceof JCheckBox) {
            return (JCheckBox) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JCheckBox box = deleteBox(child);
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }
}
