package app.client.photos.sync.album;

import java.util.Enumeration;
import java.util.Vector;

import app.client.photos.model.Photo;

/**
 * The photos of an order: the shown photos of a library album, in index order, as one group.
 */
public class Album
{
	private Vector groups = new Vector();
	private long totalSize;

	/** Takes the shown photos of the given library album. */
	public Album(app.album.Album album)
	{
		PhotoGroup group = new PhotoGroup();
		Enumeration photos = album.getPhotos();
		while (photos.hasMoreElements())
		{
			Photo photo = new Photo((app.album.Photo) photos.nextElement());
			totalSize += photo.getSize();
			group.add(new AlbumPhoto(photo));
		}
		groups.addElement(group);
	}

	/** Enumerates the PhotoGroups. */
	public Enumeration getGroups()
	{
		return groups.elements();
	}

	/** The bytes of all photos. */
	public long getTotalSize()
	{
		return totalSize;
	}
}
