package app.profile;

import java.io.File;

import app.boot.Settings;

/**
 * A local profile: the login account of one user and the user's own settings, kept in a folder.
 */
public class Profile {
    private String login;
    private ProfileAccount account;
    private Settings settings;

    /** Opens the profile of the given login kept in the given folder. */
    public Profile(String login, File dir) {
        this.login = login;
        account = new ProfileAccount(new Settings(new File(dir, "account.properties")));
        settings = new Settings(new File(dir, "settings.properties"));
    }

    public String getLogin() {
        return login;
    }

    public ProfileAccount getAccount() {
        return account;
    }

    /** Returns the account holder. */
    public ProfileAccount getOwner() {
        return account;
    }

    /** Returns the settings of this profile, written at every change. */
    public Settings getSettings() {
        return settings;
    }
}
