/*
 * Coordinates startup, the shared settings, the profile store, the login screen, the GUI thread
 * and shutdown through one lazily created instance. main → start chooses by argument: agent setup,
 * the uninstall frame, or dispatchStartup, which checks the license first. startAgent runs
 * initialize, the first-run wizard check, the storage move with profile store creation and the
 * login screen, in that order. showWindow then either opens the last profile or shows the login
 * panel. The int state field records progress and guards against repeated starts. Every quit path
 * ends in exitApplication, which saves and exits on its own thread.
 */
package app.boot;

import java.io.File;
import java.util.Locale;

import javax.swing.JOptionPane;

import base.util.AppConfig;
import app.util.FileIO;
import base.util.MemoryManager;
import base.util.RunMode;
import base.util.StartupTimer;
import app.util.SwingUtil;
import base.util.net.Connection;
import app.util.save.SaverRegistry;
import base.util.license.Licensing;
import base.util.i18n.Messages;
import base.ui.splash.Splash;
import base.locale.LocaleLoader;
import app.album.AlbumExporter;
import app.profile.Profile;
import app.profile.ProfileStore;
import app.gui.Icons;
import app.gui.PopupOwner;
import app.uninstall.UninstallFrame;
import app.service.ProfileRegistry;
import app.store.FileProfileStore;
import app.store.KnownClientStore;
import app.store.KnownUserStore;
import app.store.SoundtrackStore;
import app.migration.wizard.WizardFrame;

/**
 * The Kernel of the application.
 */
public class Kernel implements PasswordEntry {
    // license states
    public static final int LICENSE_NOT_ACCEPTED = 1;
    public static final int LICENSE_OUTDATED = 2;
    public static final int LICENSE_ACCEPTED = 3;

    /**
     * Created in the constructor with this kernel as its argument, so it exists before any start
     * method runs.
     */
    private PopupOwner popupOwner;
    private Profile currentProfile;
    private Settings settings;
    private Network network;
    private ProfileStore profileStore;
    private FileProfileStore fileStore;
    /**
     * Holds the GUI thread only from its start until onGuiStarted attaches it and clears the
     * field.
     */
    private Thread guiThread;
    private LoginScreen loginScreen;
    private SessionTimer sessionTimer;
    /**
     * Passed to SessionTimer when initialize runs.
     */
    private boolean firstRun = true;
    private static Kernel instance;
    // timeout
    public static final long SESSION_TIMEOUT = 600000; // 10 mins
    // states
    private static final int STATE_STARTED = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_RUNNING = 3;
    // license version
    private static final String LICENSE_VERSION = "1.2";

    // states
    private static final int STATE_NEW = 0;
    protected static final int STATE_LOADED = 1;
    protected static final int STATE_READY = 2;
    private static final int STATE_GUI_READY = 3;
    private static final int STATE_CLOSING = 4;
    // default
    public static final String STORAGE_DIR_NAME = "kdat";
    /**
     * Moves NEW → LOADED in startAgent, LOADED → SHOWN in showWindow and → RUNNING in
     * onGuiStarted, and back to LOADED when the window is hidden. STATE_LOADED shares value 1 with
     * STATE_STARTED and STATE_SHOWN shares 2 with STATE_READY, so a comparison with one constant
     * also matches the other.
     */
    private int state = STATE_NEW;
    /**
     * Makes initialize run only once, because dispatchStartup and startAgent can both call it
     * during a single startup.
     */
    private boolean uiInitialized = false;
    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static synchronized Kernel getInstance() {
        // The method is synchronized, so two threads calling it at the same time still get the
        // same instance.
        if (instance == null) {
            instance = new Kernel();
        }
        return instance;
    }

    /**
     * Private constructor in order to prevent direct construction.
     */
    private Kernel() {
        settings = new Settings();
        popupOwner = new PopupOwner(this);
        // Registers the kernel itself as a listener on the settings it owns.
        settings.addListener(this);
    }

    /** Starts the program with its arguments (none, "-agent" or "-uninstall") on the main thread. */
    public static void main(String[] args) {
        getInstance().start(args);
    }

    public PopupOwner getGui() {
        return popupOwner;
    }

    /**
     * Starts the application in normal mode or agent mode.
     */
    public void start(String args[]) {
        StartupTimer.getInstance().setStart(System.currentTimeMillis());
        // With "-agent", agent setup runs only while the state is still NEW, so a repeated start
        // call does nothing.
        if ((args.length > 0) && args[0].equals("-agent")) {
            if (state == STATE_NEW) {
                startAgent();
            }
        } else if ((args.length >= 1) && args[0].equals("-uninstall")) {
            // The uninstall path sets up the agent whatever the state is and shows no license
            // dialog.
            startAgent();
            UninstallFrame frame = new UninstallFrame();
            frame.pack();
            SwingUtil.centerWindow(frame);
            frame.setVisible(true);
        } else {
            dispatchStartup();
        }
    }

    private void dispatchStartup() {
        switch (licenseState()) {
        case Kernel.LICENSE_NOT_ACCEPTED:
        case Kernel.LICENSE_OUTDATED:
            // initialize runs before the dialog, so the locale and message bundle are loaded when
            // the license text is shown.
            initialize();
            if (new LicenseDialog().isAccepted()) {
                acceptLicense();
                if (state == STATE_NEW) {
                    startAgent();
                }
                showWindow();
            } else {
                // Declining the license ends the process with status 0 before any agent setup.
                System.exit(0);
            }
            break;
        case Kernel.LICENSE_ACCEPTED:
            if (state == STATE_NEW) {
                startAgent();
            }
            showWindow();
            break;
        }
    }

    public void initialize() {
        if (!uiInitialized) {
            uiInitialized = true;
            // set the locale
            String forced = AppConfig.getInstance().getPreferences().getString("forcelocale", "");
            // A non-empty "forcelocale" preference replaces the JVM default locale before any
            // bundle is loaded.
            if (forced.length() > 0) {
                Locale.setDefault(new Locale(forced));
            }
            // overwrite is true whenever the stored license version is missing or differs from
            // LICENSE_VERSION.
            boolean overwrite = licenseState() != LICENSE_ACCEPTED;
            new LocaleLoader(AppProperties.getInstance().getProperty("locales.baseurl", ""), overwrite, Locale.getDefault().getLanguage()).start();
            // load the locale
            Messages.getInstance().addBundle("resource", new File(AppConfig.getInstance().getDataDir(), "locales"), AppInfo.getDirName());
            // 100 * 1000 * 1000 = 100,000,000.
            MemoryManager.getInstance().setCacheSize(100 * 1000 * 1000);
            // instantiate the timer
            sessionTimer = new SessionTimer(settings, firstRun);
            // The data directory's "tmp" folder is cleaned every time initialization runs.
            FileIO.cleanDir(new File(AppConfig.getInstance().getDataDir(), "tmp"));
        }
    }

    /**
     * Creates the Profile Store.
     * If a new storage location was set, the storage is moved there first.
     */
    public void initProfileStore() {
        if (profileStore == null) {
            // The move runs first, so the location read next already points at the new place after
            // a successful transfer.
            checkStorageMove();
            String defaultStorage = getInstance().getSettings().getString("kernel.storage.location", Settings.DEFAULT_STORAGE);
            File root = new File(defaultStorage);
            // The data folder is a sibling of the configured path: "/a/b/app" gives "/a/b/kdat".
            // For a path without a parent the result is a relative "kdat".
            root = new File(root.getParentFile(), STORAGE_DIR_NAME);
            SoundtrackStore.getInstance().setDirectory(new File(root, "soundtracks"));
            KnownUserStore.getInstance().setDirectory(new File(root, "knownusers"));
            KnownClientStore.getInstance().setDirectory(new File(root, "knownclients"));
            profileStore = new FileProfileStore(root);
            // The guard on profileStore means the stores are set up and registered only once.
            ProfileRegistry.getInstance().register(profileStore);
        }
    }

    public void initLoginScreen() {
        if (loginScreen == null) {
            loginScreen = new LoginScreen();
            // Created and shown once; later callers reuse it through show, refresh and dispose.
            loginScreen.show();
        }
    }

    public void checkStorageMove() {
        String storageLocation = settings.getString("kernel.storage.location", Settings.DEFAULT_STORAGE);
        String newLocation = settings.getString("kernel.storage.new_location", "");
        // if there is a new location that differs from the current one
        if ((newLocation.length() > 0) && (!newLocation.equals(storageLocation))) {
            File oldDir = new File(storageLocation);
            oldDir = new File(oldDir.getParentFile(), STORAGE_DIR_NAME);
            File newDir = new File(newLocation);
            newDir = new File(newDir.getParentFile(), STORAGE_DIR_NAME);
            // Two locations in one parent folder share one data folder, so there is nothing to move.
            int result = oldDir.getAbsoluteFile().equals(newDir.getAbsoluteFile()) ? StorageTransfer.RESULT_SUCCESS : new StorageTransfer(oldDir, newDir, popupOwner).transfer();
            if (result == StorageTransfer.RESULT_SUCCESS) {
                // StorageTransfer.transfer also writes the location, as the target folder's
                // absolute path; this line runs afterwards, so the plain newLocation is what stays
                // stored.
                settings.setString("kernel.storage.location", newLocation);
                settings.setString("kernel.storage.new_location", "");
            } else if (result == StorageTransfer.RESULT_CANCELLED) {
                // new_location is cleared in every branch, so a cancelled or failed move is not
                // tried again at the next start.
                settings.setString("kernel.storage.new_location", "");
                String message[] = {Messages.getInstance().getText("storage_transfer.error_cancelled_text1"),
                    Messages.getInstance().getText("storage_transfer.error_cancelled_text2"),
                    Messages.getInstance().getText("storage_transfer.error_cancelled_text3")};
                JOptionPane.showMessageDialog(popupOwner.getOwnerWindow(), message, Messages.getInstance().getText("storage_transfer.error_cancelled_title"), JOptionPane.ERROR_MESSAGE);
            } else {
                settings.setString("kernel.storage.new_location", "");
                String message[] = {Messages.getInstance().getText("storage_transfer.error_failed_text1"),
                    Messages.getInstance().getText("storage_transfer.error_failed_text2"),
                    Messages.getInstance().getText("storage_transfer.error_failed_text3"),
                    Messages.getInstance().getText("storage_transfer.error_failed_text4")};
                JOptionPane.showMessageDialog(popupOwner.getOwnerWindow(), message, Messages.getInstance().getText("storage_transfer.error_failed_title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Sets the state.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Starts the application in agent mode.
     */
    public void startAgent() {
        // The order matters: locale and messages first, then the wizard, which can create the data
        // folder, then the store reading that folder, then the login screen.
        initialize();
        checkStorageFirstRun();
        initProfileStore();
        initLoginScreen();
        state = STATE_LOADED;
    }

    /**
     * If the saved storage location exists,
     * but not the data folder beside it,
     * then shows the first run wizard and waits for it.
     */
    private void checkStorageFirstRun() {
        String defaultStorage = getInstance().getSettings().getString("kernel.storage.location", Settings.DEFAULT_STORAGE);
        File storageDir = new File(defaultStorage);
        File userDir = new File(storageDir.getParentFile(), STORAGE_DIR_NAME);
        // search for existing profile
        if (storageDir.exists() && !(userDir.exists())) {
            // if it doesent exist, then ask the 1st run wizard questions
            WizardFrame frame = new WizardFrame();
            frame.pack();
            SwingUtil.centerWindow(frame);
            Splash.getInstance().close();
            frame.setVisible(true);
            // wait until something interesting happens
            try {
                // Blocks the calling thread, checking once per second, until AlbumExporter reports
                // cancelled; any Throwable during the wait is ignored.
                while (!(AlbumExporter.getInstance().isCancelled())) {
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable x) {
                    }
                }
            } catch (Throwable x) {
            }
            // The splash was closed for the wizard, so its image is set again before startup
            // continues.
            Splash.getInstance().setImage(Icons.getInstance().getIcon("splash.png").getImage());
        }
    }

    /**
     * Shows the window.
     */
    public void showWindow() {
        // loginScreen is created in startAgent, so this needs startAgent to have run first.
        loginScreen.refresh();
        // A running and showing window is only brought to the front. If the state is already SHOWN
        // nothing happens, and otherwise the last profile is opened once.
        if ((state == STATE_RUNNING) && popupOwner.isShowing()) {
            popupOwner.bringToFront();
        } else if (state != STATE_SHOWN) {
            state = STATE_SHOWN;
            openLastProfile();
        }
    }

    public void onGuiStarted() {
        // This needs guiThread to be set, which openLastProfile and startGuiThread do before
        // calling here.
        popupOwner.attach(guiThread);
        popupOwner.initUi();
        state = STATE_RUNNING;
        popupOwner.finishStartup();
        guiThread = null;
    }

    /**
     * Opens the last used profile if it exists. Otherwise show a login dialog.
     */
    public void openLastProfile() {
        String lastUsed = settings.getString("profile.last_used", "");
        Profile profile = profileStore.getProfile(lastUsed);
        // A profile is opened directly only if it exists, its account is complete and it has a
        // non-empty hash; any other case goes to the login panel.
        if ((profile != null) && profile.getAccount().isComplete() && (profile.getAccount().getHash().length() > 0)) {
            guiThread = new Thread(popupOwner, "Kernel starts Gui");
            guiThread.start();
            // The profile becomes current before onGuiStarted runs initUi and finishStartup.
            setCurrentProfile(profile);
            onGuiStarted();
        } else {
            showLogin();
        }
    }

    public void showLogin() {
        // Each call starts a new GUI thread and creates a new LoginCallback.
        LoginCallback callback = startGuiThread();
        popupOwner.showPanel(callback.getLoginPanel(), callback);
    }

    public LoginCallback startGuiThread() {
        guiThread = new Thread(popupOwner, "Kernel starts Gui");
        guiThread.start();
        return new LoginCallback(this);
    }

    public ProfileStore getProfileStore() {
        return profileStore;
    }

    public synchronized Connection getNetwork() {
        if (network == null) {
            // Created on first use under the method's lock; each call still returns network.get().
            network = new Network(this);
        }
        return network.get();
    }

    public Profile getCurrentProfile() {
        return currentProfile;
    }

    public Settings getSettings() {
        return settings;
    }

    public void onRestart() {
        exitApplication();
    }

    public void onClose() {
        // When RunMode reports state 3, closing only hides the window and keeps the process
        // running.
        if (RunMode.getInstance().getState() == 3) {
            popupOwner.hideWindow();
            state = STATE_LOADED;
        } else {
            onWindowClose();
        }
    }

    public void onQuit() {
        exitApplication();
    }

    public boolean runsAtStartup() {
        return (isLicensed() && settings.getBoolean("agent.run_at_startup", false));
    }

    public void onWindowClose() {
        // A licensed user with a visible window goes back to the login screen; otherwise closing
        // ends the process.
        if (isLicensed() && popupOwner.getOwnerWindow().isVisible()) {
            popupOwner.hideWindow();
            loginScreen.show();
            state = STATE_LOADED;
        } else {
            exitApplication();
        }
    }

    protected void exitApplication() {
        // Shutdown runs on a new thread, so the caller returns at once. Hiding, disposing,
        // stopping the agent and saving happen in that order.
        Thread t = new Thread("Exit thread") {
            public void run() {
                try {
                    popupOwner.hideWindow();
                    loginScreen.dispose();
                    Agent.getInstance().stop();
                    SaverRegistry.getInstance().saveAll();
                    System.exit(0);
                } catch (Throwable x) {
                    System.exit(0);
                }
            }
        };
        t.start();
    }

    public boolean isAgentMode() {
        // Agent mode needs both RunMode state 1 and a valid license.
        return (RunMode.getInstance().getState() == 1) && Licensing.getInstance().isLicensed();
    }

    public boolean isLicensed() {
        return Licensing.getInstance().isLicensed();
    }

    public void onMessage(String message) {
    }

    /**
     * Returns LICENSE_NOT_ACCEPTED if the license has not been accepted.
     * Returns LICENSE_OUTDATED if license exists but has a different version than the current one.
     * Returns LICENSE_ACCEPTED if the license has been accepted.
     */
    public int licenseState() {
        // Example: "" gives LICENSE_NOT_ACCEPTED, "1.2" gives LICENSE_ACCEPTED, and any other
        // stored value such as "1.1" gives LICENSE_OUTDATED.
        String read = settings.getString("license.accepted", "");
        if ("".equals(read)) {
            return LICENSE_NOT_ACCEPTED;
        } else if (LICENSE_VERSION.equals(read)) {
            return LICENSE_ACCEPTED;
        }
        return LICENSE_OUTDATED;
    }

    public void acceptLicense() {
        // Storing the current version string makes licenseState return LICENSE_ACCEPTED from now
        // on.
        settings.setString("license.accepted", LICENSE_VERSION);
    }

    public String getLastUsedProfile() {
        return settings.getString("profile.last_used", "");
    }

    public void setCurrentProfile(Profile profile) {
        // Also called from the login and account-creation threads, not only from the GUI startup
        // path.
        currentProfile = profile;
    }

    public void resetToLogin() {
        popupOwner.hideWindow();
        loginScreen.show();
        // showLogin then starts a fresh GUI thread for the login panel.
        state = STATE_LOADED;
        showLogin();
    }
}
