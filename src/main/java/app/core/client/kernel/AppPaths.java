package app.core.client.kernel;

import java.io.File;

import base.util.AppConfig;

/**
 * The program's folders.
 */
public class AppPaths {
    /** Returns the data folder, the same as AppConfig's. */
    public static File getDataDirectory() {
        return AppConfig.getInstance().getDataDir();
    }
}
