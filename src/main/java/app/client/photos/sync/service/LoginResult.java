package app.client.photos.sync.service;

import app.client.photos.model.Photo;
import app.client.photos.sync.album.Album;

/**
 * An upload session at a print service, as a login gives it. States: 0 idle, 1 running, 2 done, 3 error, 4 cancelled.
 */
public interface LoginResult
{
	String getSessionId();
	void setAlbum(Album album);
	/** Uploads the album; 0 on success, 1 on failure or cancel, 2 without an album. */
	int upload();
	int getState();
	/** Stops the upload before its next photo; the state becomes 4. */
	void cancel();
	Photo getCurrentPhoto();
	/** Percent of the whole album sent. */
	double getPercentDone();
	/** Percent of the current photo sent. */
	double getUploadPercent();
	/** Percent of the photos made ready; 100 when none is pending. */
	double getQueueProgress();
}
