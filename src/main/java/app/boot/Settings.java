package app.boot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import base.util.AppConfig;

/**
 * Settings kept in a properties file, written at every change.
 */
public class Settings {
    /** The default storage location in the data folder; its sibling "kdat" holds the profiles and stores. */
    public static final String DEFAULT_STORAGE = new File(AppConfig.getInstance().getDataDir(), "store").getPath();
    private File file;
    private Properties values = new Properties();
    private Vector listeners = new Vector();

    /** Loads the program's own settings from the data folder. */
    public Settings() {
        this(new File(AppConfig.getInstance().getDataDir(), "settings.properties"));
    }

    /** Loads the settings kept in the given file; a missing file gives empty settings. */
    public Settings(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException x) {
                System.err.println("Settings not read from " + file + ": " + x);
            }
        }
    }

    /** Registers a listener of these settings. */
    public void addListener(PasswordEntry listener) {
        listeners.addElement(listener);
    }

    public synchronized String getString(String key, String def) {
        return values.getProperty(key, def);
    }

    /** Sets a value and writes the settings file. */
    public synchronized void setString(String key, String value) {
        values.setProperty(key, value);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException x) {
            System.err.println("Settings not written to " + file + ": " + x);
        }
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getString(key, null);
        return (value == null) ? def : Boolean.valueOf(value).booleanValue();
    }

    public long getLong(String key, long def) {
        try {
            return Long.parseLong(getString(key, Long.toString(def)));
        } catch (NumberFormatException x) {
            return def;
        }
    }
}
