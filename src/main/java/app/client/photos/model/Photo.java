package app.client.photos.model;

import java.io.File;
import java.io.IOException;

/**
 * A library photo made ready for an upload: prepare() writes its decrypted image and thumbnail to temporary files.
 */
public class Photo
{
	private app.album.Photo photo;
	private File image;
	private File thumbnail;

	public Photo(app.album.Photo photo)
	{
		this.photo = photo;
	}

	public String getName()
	{
		return photo.getName();
	}

	/** The stored size of the image, in bytes. */
	public int getSize()
	{
		return photo.getImageSize();
	}

	public synchronized boolean isReady()
	{
		return image != null;
	}

	/** Writes the image and its thumbnail to temporary files, which are removed at exit. */
	public synchronized void prepare()
	{
		try
		{
			File imageFile = File.createTempFile("photo", ".jpg");
			File thumbFile = File.createTempFile("thumb", ".jpg");
			imageFile.deleteOnExit();
			thumbFile.deleteOnExit();
			photo.saveThumbImage(thumbFile);
			if (photo.saveImage(imageFile))
			{
				thumbnail = thumbFile;
				image = imageFile;
			}
		}
		catch (IOException e)
		{
			System.err.println("Photo not prepared: " + e);
		}
	}

	public synchronized String getImagePath()
	{
		return image.getPath();
	}

	public synchronized String getThumbnailPath()
	{
		return thumbnail.getPath();
	}
}
