package app.profile;

import app.boot.Settings;

/**
 * The login account of a profile and its holder, written at every change.
 */
public class ProfileAccount {
    private Settings values;

    ProfileAccount(Settings values) {
        this.values = values;
    }

    /** True when the server's prefix and key are known. */
    public boolean isComplete() {
        return (getPrefix().length() > 0) && (getKey().length() > 0);
    }

    public String getHash() {
        return values.getString("hash", "");
    }

    public void setHash(String hash) {
        values.setString("hash", hash);
    }

    public String getPrefix() {
        return values.getString("prefix", "");
    }

    public void setPrefix(String prefix) {
        values.setString("prefix", prefix);
    }

    public String getKey() {
        return values.getString("key", "");
    }

    public void setKey(String key) {
        values.setString("key", key);
    }

    public String getEmail() {
        return values.getString("email", "");
    }
}
