package base.locale;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import base.util.AppConfig;
import app.boot.AppInfo;

/**
 * Places the locale files into {@code <data>/locales/<dir name>} for Messages.addBundle: the
 * general bundle and the one of a language, from a base address when one is given, else from the
 * bundle shipped with the program.
 */
public class LocaleLoader {
    private String baseUrl;
    private boolean overwrite;
    private String language;

    public LocaleLoader(String baseUrl, boolean overwrite, String language) {
        this.baseUrl = baseUrl;
        this.overwrite = overwrite;
        this.language = language;
    }

    /** Places the files and returns when done; a file that can't be had is left as it is. */
    public void start() {
        File dir = new File(new File(AppConfig.getInstance().getDataDir(), "locales"), AppInfo.getDirName());
        dir.mkdirs();
        String[] names = {"resource.properties", "resource_" + language + ".properties"};
        for (int i = 0; i < names.length; i++) {
            File target = new File(dir, names[i]);
            if (overwrite || !target.exists()) {
                try {
                    URL source = (baseUrl.length() > 0) ? new URL(baseUrl + names[i]) : LocaleLoader.class.getResource("/locales/" + names[i]);
                    if (source != null) {
                        File part = new File(dir, names[i] + ".part");
                        try (InputStream in = source.openStream()) {
                            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception x) {
                    System.err.println("Locale file " + names[i] + " not loaded: " + x);
                }
            }
        }
    }
}
