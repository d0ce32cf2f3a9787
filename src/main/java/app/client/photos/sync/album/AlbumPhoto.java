package app.client.photos.sync.album;

import app.client.photos.model.Photo;

/**
 * A photo of an order with the file name and size it was uploaded under.
 */
public class AlbumPhoto
{
	private Photo photo;
	private String fileName;
	private int fileSize;

	public AlbumPhoto(Photo photo)
	{
		this.photo = photo;
	}

	public Photo getPhoto()
	{
		return photo;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public int getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(int fileSize)
	{
		this.fileSize = fileSize;
	}
}
