package base.util;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import app.boot.AppInfo;

/**
 * The program's data folder and its properties: the shipped app.properties, each key overridable by a Java system property.
 */
public class AppConfig {
    private static AppConfig instance;
    private Properties properties = new Properties() {
        public String getProperty(String key) {
            return System.getProperty(key, super.getProperty(key));
        }
    };

    private AppConfig() {
        try (InputStream in = AppConfig.class.getResourceAsStream("/app.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception x) {
            System.err.println("app.properties not read: " + x);
        }
    }

    /** Returns the one configuration. */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** Returns the data folder, {@code <user.home>/.<AppInfo.getDirName()>}. */
    public File getDataDir() {
        return new File(System.getProperty("user.home"), "." + AppInfo.getDirName());
    }

    /** Returns the properties. */
    public Properties getProperties() {
        return properties;
    }

    /** Returns the preferences, read like the properties. */
    public AppConfig getPreferences() {
        return this;
    }

    /** Returns the value of a property, or def when it is not set. */
    public String getString(String key, String def) {
        return properties.getProperty(key, def);
    }
}
