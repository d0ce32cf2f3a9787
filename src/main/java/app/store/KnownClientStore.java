package app.store;

import java.io.File;

/**
 * The folder of the known clients.
 */
public class KnownClientStore {
	private static KnownClientStore instance;
	private File directory;

	public static synchronized KnownClientStore getInstance() {
		if (instance == null) {
			instance = new KnownClientStore();
		}
		return instance;
	}

	/** Sets the folder and creates it. */
	public void setDirectory(File directory) {
		this.directory = directory;
		directory.mkdirs();
	}
}
