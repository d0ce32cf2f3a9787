package app.store;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import app.boot.Settings;
import app.profile.Profile;
import app.profile.ProfileStore;

/**
 * Keeps the local profiles in the "profiles" folder of the given root, one folder a login.
 */
public class FileProfileStore implements ProfileStore {
	private File dir;
	private Hashtable profiles = new Hashtable();

	/** Opens the store and creates its folder at once. */
	public FileProfileStore(File root) {
		dir = new File(root, "profiles");
		dir.mkdirs();
	}

	public synchronized Profile getProfile(String login) {
		Profile profile = (Profile) profiles.get(login);
		File folder = folder(login);
		if ((profile == null) && (login.length() > 0) && folder.isDirectory()) {
			profile = new Profile(login, folder);
			profiles.put(login, profile);
		}
		return profile;
	}

	public synchronized Profile createProfile(String login, String hash, String key, String prefix, String seedA, String seedB, String firstName, String lastName, String email) {
		File folder = folder(login);
		Settings account = new Settings(new File(folder, "account.properties"));
		account.setString("hash", hash);
		account.setString("key", key);
		account.setString("prefix", prefix);
		account.setString("seedA", seedA);
		account.setString("seedB", seedB);
		account.setString("firstName", firstName);
		account.setString("lastName", lastName);
		account.setString("email", email);
		profiles.remove(login);
		return getProfile(login);
	}

	/** Returns the folder of a login; the name is URL-encoded to be a valid file name. */
	private File folder(String login) {
		try {
			return new File(dir, URLEncoder.encode(login, "UTF-8"));
		} catch (UnsupportedEncodingException x) {
			throw new IllegalStateException(x);
		}
	}
}
