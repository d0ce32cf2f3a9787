package app.album;

/**
 * Gives the photos of one album their folders.
 */
public class AccessEntry
{
  private Album owner;

  public AccessEntry(Album owner)
  {
    this.owner = owner;
  }

  public Album getOwner()
  {
    return owner;
  }

  /** A new folder named by the photo's uid, shared unless the photo is private. */
  public Folder getFolder(String uid, Photo photo)
  {
    return new Folder(this, uid, !photo.isPrivate());
  }
}
