package app.core.client.kernel.uninstall;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import app.boot.Kernel;
import app.boot.Settings;
import app.core.client.kernel.AppPaths;
import app.service.request.ServiceResult;

/**
 * Uninstalls the program on a background thread: deletes the account at the account service when
 * one is set, then removes the local data (the storage location, its "kdat" sibling and the data
 * folder).
 */
public class UninstallSession implements Runnable {
    private String login;
    private String password;
    private boolean deleteAccount;
    private volatile int progress = 0;
    private volatile boolean finished = false;

    public UninstallSession(String login, String password, boolean deleteAccount) {
        this.login = login;
        this.password = password;
        this.deleteAccount = deleteAccount;
    }

    /** Uninstalls without deleting an account. */
    public void clearAccount() {
        login = "";
        password = "";
        deleteAccount = false;
    }

    /** Deletes the given account at the account service during the uninstall. */
    public void setAccount(String login, String password) {
        this.login = login;
        this.password = password;
        deleteAccount = true;
    }

    /** Starts the uninstall on a background thread. */
    public void start() {
        new Thread(this, "Uninstall").start();
    }

    public void run() {
        if (deleteAccount) {
            ServiceResult.post("delete", "login", login, "password", password);
            progress = 10;
        }
        int base = progress;
        File[] files = listLocalData();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
            progress = base + (100 - base) * (i + 1) / files.length;
        }
        progress = 100;
        finished = true;
    }

    /** Returns the progress, 0 to 100. */
    public int getProgress() {
        return progress;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Removes at exit what the closing program writes back into the local data. */
    public void finish() {
        Runtime.getRuntime().addShutdownHook(new Thread("Uninstall cleanup") {
            public void run() {
                File[] files = listLocalData();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        });
    }

    /** Lists the storage location, its "kdat" sibling and the data folder, each folder after its content. */
    private static File[] listLocalData() {
        File storage = new File(Kernel.getInstance().getSettings().getString("kernel.storage.location", Settings.DEFAULT_STORAGE));
        Set files = new LinkedHashSet();
        collect(storage, files);
        collect(new File(storage.getParentFile(), Kernel.STORAGE_DIR_NAME), files);
        collect(AppPaths.getDataDirectory(), files);
        return (File[]) files.toArray(new File[files.size()]);
    }

    private static void collect(File file, Set files) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                collect(children[i], files);
            }
        }
        if (file.exists()) {
            files.add(file);
        }
    }
}
