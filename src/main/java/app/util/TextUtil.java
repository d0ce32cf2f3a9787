package app.util;

/**
 * Text helpers.
 */
public class TextUtil {
    /** Returns the text without surrounding white space; null gives "". */
    public static String clean(String text) {
        return (text == null) ? "" : text.trim();
    }
}
