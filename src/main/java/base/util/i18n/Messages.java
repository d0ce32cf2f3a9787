package base.util.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * The program's texts: the shipped bundle, overlaid by the bundles added from disk.
 */
public class Messages {
    private static Messages instance;
    private Properties texts = new Properties();

    private Messages() {
        try (InputStream in = Messages.class.getResourceAsStream("/locales/resource.properties")) {
            load(in);
        } catch (Exception x) {
            System.err.println("Shipped texts not read: " + x);
        }
    }

    /** Returns the one set of texts. */
    public static synchronized Messages getInstance() {
        if (instance == null) {
            instance = new Messages();
        }
        return instance;
    }

    private void load(InputStream in) throws Exception {
        if (in != null) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                texts.load(reader);
            }
        }
    }

    /**
     * Adds the bundle {@code <dir>/<name>/<base>.properties}, then {@code <base>_<language>.properties} over it; missing files are skipped.
     */
    public synchronized void addBundle(String base, File dir, String name) {
        File folder = new File(dir, name);
        String[] files = {base + ".properties", base + "_" + getLocale().getLanguage() + ".properties"};
        for (int i = 0; i < files.length; i++) {
            File file = new File(folder, files[i]);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    load(in);
                } catch (Exception x) {
                    System.err.println("Texts not read from " + file + ": " + x);
                }
            }
        }
    }

    /** Returns the text of a key, or the key itself when there is none. */
    public synchronized String getText(String key) {
        return texts.getProperty(key, key);
    }

    /** Returns the locale of the texts. */
    public Locale getLocale() {
        return Locale.getDefault();
    }
}
