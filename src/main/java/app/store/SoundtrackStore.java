package app.store;

import java.io.File;

/**
 * The folder of the soundtracks.
 */
public class SoundtrackStore {
	private static SoundtrackStore instance;
	private File directory;

	public static synchronized SoundtrackStore getInstance() {
		if (instance == null) {
			instance = new SoundtrackStore();
		}
		return instance;
	}

	/** Sets the folder and creates it. */
	public void setDirectory(File directory) {
		this.directory = directory;
		directory.mkdirs();
	}
}
