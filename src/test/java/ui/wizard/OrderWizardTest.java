/*
 * Exercises OrderWizard end to end. startServices builds the test library, starts a Python FTP
 * server over a temporary data folder, and starts the print services process sharing that folder.
 * It points the provider and notify URLs at that process and makes a fresh profile current. Each
 * test opens the wizard from an album's menu item and presses buttons by action command on the
 * Swing thread. It waits for steps to show, then checks the files that the services leave under
 * data. After each test, close disposes the wizard.
 */
package ui.wizard;

import static app.boot.LoginCallbackTest.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.album.TestLibrary;
import app.boot.Kernel;
import app.client.photos.model.Photo;
import app.client.photos.sync.album.Album;
import app.client.photos.sync.album.AlbumPhoto;
import app.client.photos.sync.album.PhotoGroup;
import app.profile.Profile;
import app.sync.session.UploadQueue;
import app.ui.FormField;
import app.wizard.photos.SendPhotosPanel;
import base.util.i18n.Messages;

/** The order jobs from the album menu's item, against the print-services stand-in and an FTP server. */
public class OrderWizardTest {
    private static Process ftp;
    private static Process services;
    /**
     * The FTP root and the print services' folder. Each order session gets a subfolder named by
     * its session id, and orders.txt is written there.
     */
    private static File data;
    private static String base;
    private static Profile profile;
    /**
     * Counts sign-ups, so each test gets a login that is new to the print services.
     */
    private static int count;
    /**
     * Set by open and disposed after each test, so a test never reuses a previous test's wizard.
     */
    private OrderWizard wizard;

    @BeforeClass
    public static void startServices() throws Exception {
        TestLibrary.build();
        data = Files.createTempDirectory("print-data").toFile();
        int ftpPort = freePort();
        int port = freePort();
        // The pyftpdlib command line: listen address, port, user and password, root folder, and -w
        // for write permission.
        ftp = startStandIn(ftpPort, "/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "" + ftpPort, "-u", "user", "-P", "password", "-d", data.getPath(), "-w");
        // The print services get their port, the FTP credentials and address, and the same data
        // folder, so uploads by either route end up there.
        services = startStandIn(port, System.getProperty("java.home") + "/bin/java", "stubs/PrintServices.java", "" + port, "user:password@127.0.0.1:" + ftpPort, data.getPath());
        base = "http://127.0.0.1:" + port + "/";
        System.setProperty("print.service.providers", base + "providers");
        System.setProperty("order.notify.url", base + "notify");
        // A fresh profile in its own temporary folder, so saved service choices start empty for
        // the class.
        profile = new Profile("anna", Files.createTempDirectory("profile").toFile());
        Kernel.getInstance().setCurrentProfile(profile);
    }

    @AfterClass
    public static void stopServices() {
        services.destroy();
        ftp.destroy();
    }

    @After
    public void close() throws Exception {
        // Disposed on the Swing thread; wizard can be null when open failed.
        onEdt(() -> {
            if (wizard != null) {
                wizard.dispose();
            }
            return null;
        });
    }

    @Test
    public void discoveryListsTheCountrysServices() throws Exception {
        open("FR");
        press("next");
        waitFor(() -> selector("Quick Prints") != null);
        // Waits a further second after the first entry appears, so a late second entry would also
        // be counted.
        Thread.sleep(1000);
        List<ServiceSelector> listed = onEdt(() -> find(find(wizard, ServiceSelectionPanel.class).get(0), ServiceSelector.class));
        assertEquals(1, listed.size());
        assertEquals("Quick Prints", listed.get(0).getText());
    }

    @Test
    public void loginRefusesTheWrongPasswordAndTakesTheRightOne() throws Exception {
        String login = signUp();
        open("GB");
        chooseService("Quick Prints");
        logIn(login, "wrong");
        // A wrong password must raise the error dialog with the invalid-password text and leave
        // the wizard on the login step.
        assertTrue(texts(dialog(Messages.getInstance().getText("koffeeware.error"))).contains(Messages.getInstance().getText("wizard_order.login_error_invalid_password")));
        assertTrue(showing(LoginOrderPanel.class));
        logIn(login, "pw");
        waitFor(() -> showing(SendPhotosPanel.class));
        assertNotNull(wizard.getOrderSession());
    }

    @Test
    public void httpUploadStoresEveryPhotoConfirmsAndNotifiesTheOrder() throws Exception {
        logInAtQuickPrints("CH");
        File dir = send();
        // The HTTP route stores photo_N and thumb_N files for the three photos plus a completed
        // marker.
        assertEquals(Set.of("photo_0.jpg", "photo_1.jpg", "photo_2.jpg", "thumb_0.jpg", "thumb_1.jpg", "thumb_2.jpg", "completed"), Set.of(dir.list()));
        // Compared as sets, so the upload order is not checked. Two sources are PNG files, yet
        // their bytes must arrive unchanged under the .jpg names.
        assertEquals(pictures(), Set.of(read(dir, "photo_0.jpg"), read(dir, "photo_1.jpg"), read(dir, "photo_2.jpg")));
        press("order");
        File orders = new File(data, "orders.txt");
        // The order is written asynchronously, so the test waits for a line with the session
        // folder's name as its number.
        waitFor(() -> orders.exists() && read(data, "orders.txt").contains("number=" + dir.getName()));
        assertTrue(read(data, "orders.txt").contains("service_id=photoprint_quickprints&service_name=Quick Prints&number=" + dir.getName() + "&product=Holidays&price=0"));
        // Next from the order step leads to the finished step, and Next there closes the wizard.
        press("next");
        waitFor(() -> showing(FinishedPanel.class));
        press("next");
        waitFor(() -> !wizard.isShowing());
    }

    @Test
    public void ftpUploadStoresThePhotosAndTransferXml() throws Exception {
        open("CH");
        chooseService("Bulk Prints");
        File dir = send();
        // The FTP route keeps the pictures' own names and adds transfer.xml, which lists each
        // photo with its stored size.
        assertEquals(Set.of("beach.jpg", "city.jpg", "hill.jpg", "transfer.xml", "completed"), Set.of(dir.list()));
        assertEquals(pictures(), Set.of(read(dir, "beach.jpg"), read(dir, "city.jpg"), read(dir, "hill.jpg")));
        assertTrue(read(dir, "transfer.xml").contains("<transfer session_id=\"" + dir.getName() + "\">"));
        assertTrue(read(dir, "transfer.xml").contains("<photo file=\"hill.jpg\" size=\"" + new File(dir, "hill.jpg").length() + "\"/>"));
    }

    @Test
    public void failingUploadCancelsTheSession() throws Exception {
        open("DE");
        chooseService("Bulk Prints");
        waitFor(() -> showing(SendPhotosPanel.class));
        File dir = new File(data, wizard.getOrderSession().getSessionId());
        // A file in place of the session's folder: the FTP upload cannot enter it.
        assertTrue(dir.delete() && dir.createNewFile());
        // The upload cannot enter the session folder, which is now a file, so the transfer fails
        // and an error dialog appears.
        press("transfer");
        // Only waits for the error dialog; its text is not checked.
        texts(dialog(Messages.getInstance().getText("koffeeware.error")));
        // The session's path is gone, which the test takes as the session having been cancelled at
        // the print services.
        assertFalse(dir.exists());
    }

    @Test
    public void closingWhileSendingCancelsTheSession() throws Exception {
        logInAtQuickPrints("US");
        File dir = new File(data, wizard.getOrderSession().getSessionId());
        // The stand-in paused: the first photo's request waits for its reply while the wizard is closed.
        pause("-STOP");
        try {
            press("transfer");
            // Waits for state 1 with a current photo, so the close happens during a transfer.
            waitFor(() -> wizard.getOrderSession().getState() == 1 && wizard.getOrderSession().getCurrentPhoto() != null);
            onEdt(() -> {
                wizard.dispatchEvent(new WindowEvent(wizard, WindowEvent.WINDOW_CLOSING));
                return null;
            });
        } finally {
            // SIGCONT in finally, so the process always resumes even if a wait fails; the cancel
            // can only reach it after this.
            pause("-CONT");
        }
        waitFor(() -> !dir.exists());
        // After the close, the session must end in state 4 and its folder must be removed.
        assertEquals(4, wizard.getOrderSession().getState());
    }

    @Test
    public void savedServiceIsPreselectedAndNoLoginServiceSkipsTheLogin() throws Exception {
        logInAtQuickPrints("AT");
        // Closing and reopening for the same country tests that the service chosen before was
        // saved in the profile.
        close();
        open("AT");
        press("next");
        waitFor(() -> wizard.getService() != null);
        assertEquals("Quick Prints", wizard.getService().getName());
        // The saved service is preselected, so Next is enabled without a click.
        assertTrue(onEdt(() -> button("next").isEnabled()));
        chooseService("Bulk Prints");
        waitFor(() -> showing(SendPhotosPanel.class));
        // The no-login service skips the login step, so Back is disabled on the upload step.
        assertFalse(onEdt(() -> button("back").isEnabled()));
    }

    @Test
    public void failedLoginOfANoLoginServiceIsShown() throws Exception {
        open("CH");
        File moved = new File(data.getPath() + ".moved");
        // A file in place of the stand-in's data folder: it cannot make the session's folder and refuses the session.
        assertTrue(data.renameTo(moved) && data.createNewFile());
        try {
            chooseService("Bulk Prints");
            assertTrue(texts(dialog(Messages.getInstance().getText("koffeeware.error"))).contains(Messages.getInstance().getText("wizard_order.server_error")));
        } finally {
            // The real data folder is restored in finally, so later tests keep working.
            assertTrue(data.delete() && moved.renameTo(data));
        }
        // After the refused session, the wizard is back on the service step.
        assertTrue(showing(ServiceSelectionPanel.class));
    }

    @Test
    public void cancelWakesTheUploadWaitingForAPhoto() throws Exception {
        // This photo never becomes ready, so the upload queue can only wait for it.
        Photo never = new Photo(null) {
            public boolean isReady() {
                return false;
            }

            public void prepare() {
            }
        };
        PhotoGroup group = new PhotoGroup() {
            public Enumeration getPhotos() {
                return new Vector<>(List.of(new AlbumPhoto(never))).elements();
            }
        };
        UploadQueue queue = new UploadQueue(new Album(TestLibrary.byTitle(TestLibrary.open("anna", "anna-pw"), "Garden")) {
            public Enumeration getGroups() {
                return new Vector<>(List.of(group)).elements();
            }
        });
        // takeNext runs on its own thread and waits for the photo. cancel must wake it within the
        // five-second join, or the thread is still alive.
        queue.start();
        Thread upload = new Thread(queue::takeNext);
        upload.start();
        Thread.sleep(500);
        queue.cancel();
        upload.join(5000);
        assertFalse(upload.isAlive());
    }

    private static void pause(String signal) throws Exception {
        // Sends a POSIX signal to the print services process; exit status 0 shows kill succeeded.
        assertEquals(0, new ProcessBuilder("kill", signal, "" + services.pid()).start().waitFor());
    }

    /** Opens the wizard for anna's "Holidays" through the album menu's item, with the country in the profile. */
    private void open(String country) throws Exception {
        profile.getSettings().setString("PRINTSERVICE_COUNTRY", country);
        // The album's first menu item opens the order wizard.
        JMenuItem item = (JMenuItem) TestLibrary.byTitle(TestLibrary.open("anna", "anna-pw"), "Holidays").createMenu().getComponent(0);
        // Clicked later on the Swing thread, so this thread is free to wait for the wizard's
        // window.
        SwingUtilities.invokeLater(item::doClick);
        waitFor(() -> {
            // Scans all windows and keeps the last showing OrderWizard.
            for (Window w : Window.getWindows()) {
                if (w instanceof OrderWizard && w.isShowing()) {
                    wizard = (OrderWizard) w;
                }
            }
            return wizard != null && wizard.isShowing();
        });
    }

    /** From the country or the service step: selects the service once it is listed, then Next. */
    private void chooseService(String name) throws Exception {
        // From the country step, Next first leads to the service list.
        if (showing(CountryPanel.class)) {
            press("next");
        }
        waitFor(() -> selector(name) != null);
        ServiceSelector s = selector(name);
        // ServiceSelector is selected through a mouse click rather than as a button, so a single
        // MOUSE_CLICKED is dispatched. invokeAndWait makes sure it takes effect before Next is
        // pressed.
        SwingUtilities.invokeAndWait(() -> s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        press("next");
    }

    /** Signs up at "quickprints", opens the wizard for the country and logs in there, up to the upload step. */
    private void logInAtQuickPrints(String country) throws Exception {
        String login = signUp();
        open(country);
        chooseService("Quick Prints");
        logIn(login, "pw");
        waitFor(() -> showing(SendPhotosPanel.class));
    }

    private void logIn(String login, String password) throws Exception {
        waitFor(() -> showing(LoginOrderPanel.class));
        onEdt(() -> {
            // The first form field takes the login and the second the password, in component
            // order.
            find(wizard, FormField.class).get(0).setValue(login);
            find(wizard, FormField.class).get(1).setValue(password);
            return null;
        });
        press("next");
    }

    /** Sends the photos from the upload step and returns the session's folder at the stand-in once the order step shows. */
    private File send() throws Exception {
        waitFor(() -> showing(SendPhotosPanel.class));
        boolean[] offSwingThread = new boolean[1];
        // Records whether any repaint is requested off the Swing thread during the transfer, which
        // would mean a step changed off that thread.
        RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                offSwingThread[0] |= !SwingUtilities.isEventDispatchThread();
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        press("transfer");
        waitFor(() -> showing(OnsiteOrderPanel.class));
        // null restores Swing's default repaint manager for the tests that follow.
        RepaintManager.setCurrentManager(null);
        assertFalse("a step changed off the Swing thread", offSwingThread[0]);
        return new File(data, wizard.getOrderSession().getSessionId());
    }

    /** Creates an account at "quickprints" with the password "pw" through the stand-in's sign-up form. */
    private static String signUp() throws Exception {
        // The counter makes each login unique across tests within the run.
        String login = "user" + (++count) + "@example.org";
        HttpURLConnection c = (HttpURLConnection) new URL(base + "signup").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("service=quickprints&login=" + login + "&password=pw").getBytes("UTF-8"));
        }
        // The sign-up form's reply must contain "is created"; otherwise the login could not be
        // used.
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("is created"));
        return login;
    }

    private ServiceSelector selector(String name) throws Exception {
        return onEdt(() -> {
            for (ServiceSelector s : find(wizard, ServiceSelector.class)) {
                if (name.equals(s.getText())) {
                    return s;
                }
            }
            return null;
        });
    }

    /**
     * Tests the first component of the step's class in the wizard.
     */
    private boolean showing(Class<? extends Component> step) throws Exception {
        return onEdt(() -> find(wizard, step).get(0).isShowing());
    }

    private AbstractButton button(String command) {
        for (AbstractButton b : find(wizard, AbstractButton.class)) {
            if (command.equals(b.getActionCommand())) {
                return b;
            }
        }
        return null;
    }

    /** Clicks the wizard's button of that command later on the Swing thread, since it may open a modal dialog. */
    private void press(String command) throws Exception {
        // The button is found on the Swing thread and clicked later, as the comment above
        // explains.
        AbstractButton b = onEdt(() -> button(command));
        SwingUtilities.invokeLater(b::doClick);
    }

    private static Set<String> pictures() throws Exception {
        File pics = new File(TestLibrary.HOME, "pictures");
        return Set.of(read(pics, "beach.png"), read(pics, "city.jpg"), read(pics, "hill.png"));
    }

    private static String read(File dir, String name) throws Exception {
        // ISO-8859-1 maps each byte to one character, so the strings compare file bytes exactly.
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "ISO-8859-1");
    }
}
