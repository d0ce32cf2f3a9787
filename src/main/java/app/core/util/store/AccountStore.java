package app.core.util.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import app.util.Base64;

/**
 * The remembered logins, each with its saved password or none, kept in a file of the given folder.
 */
public class AccountStore {
    private File file;
    private Properties values = new Properties();

    public AccountStore(File dir, String name) {
        file = new File(dir, name);
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (Exception x) {
            // no logins remembered yet
        }
    }

    /** Returns the remembered logins in alphabetical order. */
    public Enumeration getAccounts() {
        Vector logins = new Vector(values.stringPropertyNames());
        Collections.sort(logins);
        return logins.elements();
    }

    /** Returns the saved password of a login, or null when none is saved. */
    public char[] getPassword(String login) {
        String saved = values.getProperty(login, "");
        return (saved.length() == 0) ? null : new String(Base64.decode(saved), StandardCharsets.UTF_8).toCharArray();
    }

    /** Remembers a login with its password, or without one when the password is null. */
    public synchronized void setPassword(String login, char[] password) {
        values.setProperty(login, (password == null) ? "" : Base64.encode(new String(password).getBytes(StandardCharsets.UTF_8)));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (Exception x) {
            System.err.println("Logins not written to " + file + ": " + x);
        }
    }
}
