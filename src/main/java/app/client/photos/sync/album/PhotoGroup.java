package app.client.photos.sync.album;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A group of the photos of an order.
 */
public class PhotoGroup
{
	private Vector photos = new Vector();

	void add(AlbumPhoto photo)
	{
		photos.addElement(photo);
	}

	/** Enumerates the AlbumPhotos. */
	public Enumeration getPhotos()
	{
		return photos.elements();
	}
}
