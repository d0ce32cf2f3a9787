package app.store;

import java.io.File;

/**
 * The folder of the known users.
 */
public class KnownUserStore {
	private static KnownUserStore instance;
	private File directory;

	public static synchronized KnownUserStore getInstance() {
		if (instance == null) {
			instance = new KnownUserStore();
		}
		return instance;
	}

	/** Sets the folder and creates it. */
	public void setDirectory(File directory) {
		this.directory = directory;
		directory.mkdirs();
	}
}
