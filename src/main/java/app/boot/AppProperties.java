package app.boot;

import base.util.AppConfig;

/**
 * The program's properties, read from the configuration.
 */
public class AppProperties {
    private static AppProperties instance;

    public static synchronized AppProperties getInstance() {
        if (instance == null) {
            instance = new AppProperties();
        }
        return instance;
    }

    /** Returns the value of a property, or def when it is not set. */
    public String getProperty(String key, String def) {
        return AppConfig.getInstance().getProperties().getProperty(key, def);
    }
}
