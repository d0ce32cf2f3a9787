package app.boot;

/**
 * Fixed facts about the application.
 */
public class AppInfo {
    /** Returns the name of the application's folders. */
    public static String getDirName() {
        return "photoalbum";
    }
}
