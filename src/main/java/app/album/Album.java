package app.album;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;

import app.util.Base64;
import vault.image.ImageInfo;
import app.store.DatabaseInfo;
import app.store.RecordDatabase;
import app.store.DatabaseEvent;
import app.store.CryptoException;
import app.store.Transformer;
import app.store.ChangeHandler;
import app.store.KeySource;
import app.store.BaseFile;
import app.gui.Icons;

/**
 * An album of photos kept in the indexes of a vault session.
 */
public class Album implements ChangeHandler
{
  private AlbumManager subtree;
  private DatabaseInfo itemElement;

  private BaseFile session;
  private KeySource keyRing;
  private RecordDatabase publicIndex;
  private RecordDatabase infoIndex;
  private RecordDatabase photoIndex;
  private RecordDatabase privatePhotoIndex;
  private Transformer publicKey;
  private Transformer infoKey;
  private Transformer photoKey;
  private Transformer privatePhotoKey;

  private Vector photos;
  private Vector publicPhotos;
  private Vector trashedPhotos;
  private Hashtable slotsByUid;

  private AlbumInfo info;
  private AlbumMenuBuilder menuBuilder;

  private static Icon albumIcon = null, readOnlyIcon = null;
  static
  {
    // Loaded once when the class is initialised and shared by all albums.
    albumIcon = Icons.getInstance().getIcon("album", 24);
    readOnlyIcon = Icons.getInstance().getIcon("albumreadonly", 24);
  }

  /**
   * An album in which the user saves items.
   */
  public Album(AlbumManager subtree, DatabaseInfo ItemElement,
                             BaseFile VaultSession, String VaultUID,
                             char[] MasterKey, String PassSHA) throws CryptoException
  {
    this.subtree = subtree;
    itemElement = ItemElement;
    session = VaultSession;
    photos = new Vector();
    publicPhotos = new Vector();
    trashedPhotos = new Vector();
    slotsByUid = new Hashtable();

    // Each failed open is swallowed and leaves that key null; only an album whose photo index does
    // not open is refused. The indexes themselves are fetched from the session either way.
    infoIndex = VaultSession.getBase("info");
    try { infoKey = infoIndex.openAccessByKey(VaultUID, MasterKey, PassSHA); }
    catch (CryptoException x) {}
    photoIndex = VaultSession.getBase("photos");
    try { photoKey = photoIndex.openAccessByKey(VaultUID, MasterKey, PassSHA); }
    catch (CryptoException x) {}
    privatePhotoIndex = VaultSession.getBase("private_photos");
    try { privatePhotoKey = privatePhotoIndex.openAccessByKey(VaultUID, MasterKey, PassSHA); }
    catch (CryptoException x) {}
    if (photoKey == null)
      throw new CryptoException("Photo index not opened", 2);

    // info and menuBuilder are built after infoKey is opened, so they receive it, or null when the
    // open failed.
    info = new AlbumInfo(this, infoIndex, infoKey);
    menuBuilder = new AlbumMenuBuilder(this, VaultSession, infoIndex, infoKey);
    // The listener is registered before loading. indexChanged does nothing, so the lists change
    // only through the calls in this class.
    session.addListener(this); // for updates

    // The key ring only decides whether a missing public index may be created. With no key ring or
    // an empty one, publicIndex can stay null.
    try { keyRing = VaultSession.unlockAccessWith(VaultUID, MasterKey, PassSHA); }
    catch (CryptoException x) {}
    publicIndex = VaultSession.getBase("public");
    if (publicIndex == null && keyRing != null && !keyRing.isEmpty())
    {
      // The public index does not exist yet, so create it.
      try
      {
        publicIndex = VaultSession.createBaseWithAccess(keyRing, "public",
          VaultUID, MasterKey);
        publicKey = publicIndex.openAccess(VaultUID, MasterKey);
        DatabaseInfo ownerRecord = publicIndex.createRecord(publicKey, "owner");
        // The signed text is the session name, the encoded vault id and the account's user id,
        // joined without separators.
        String signedText = VaultSession.getName() +
          Base64.encode(VaultSession.getVaultId()) +
          subtree.getAccount().getUserId();

        // Add the vault's user signature.
        byte[] signature = subtree.getAccount().sign(signedText);
        // The "owner" entry stores the user id next to the encoded signature of that text.
        publicIndex.writeText(publicKey, ownerRecord, "user_id",
          subtree.getAccount().getUserId());
        publicIndex.writeText(publicKey, ownerRecord, "user_signature",
          Base64.encode(signature));

        publicIndex.addRecord(publicKey, ownerRecord);
      }
      catch (Exception x) {}
    }
    // Whether found or just created, the public index is opened again here. It is opened read-only
    // when photoKey is read-only and writable otherwise. isReadOnly() reads photoKey, so this step
    // must stay after photoKey is opened.
    if (publicIndex != null)
    {
      try
      {
        if (isReadOnly())
          publicKey = publicIndex.getDefaultAccess();
        else
          publicKey = publicIndex.openAccess(VaultUID, MasterKey);
      }
      catch (CryptoException x) {}
    }

    // Loading runs last because addSlot and isReadOnly depend on the keys set above.
    loadPhotos();
  }

  /**
   * Returns true if the album is not the user's own (it is read-only).
   */
  public boolean isPrivate()
  {
    return isReadOnly();
  }

  /**
   * Returns the factory that makes the photos' folders.
   */
  public FolderFactory getFactory()
  {
    return new FolderFactory(this);
  }

  /**
   * Returns the album session.
   */
  public BaseFile getSession()
  {
    return session;
  }

  /**
   * Returns the key of the public index.
   */
  public Transformer getPublicKey()
  {
    return publicKey;
  }

  /**
   * Reads the existing photos from the indexes.
   */
  private void loadPhotos()
  {
    // The public photo index is loaded first, so its entries claim their UIDs in slotsByUid before
    // any private entry with the same UID. Only entries of type "photo" become slots.
    Enumeration elements = photoIndex.listRecords(photoKey);
    while (elements.hasMoreElements())
    {
      DatabaseInfo Element = (DatabaseInfo) elements.nextElement();
      if (Element.getToken().equals("photo"))
        addSlot(photoIndex, Element);
    }

    // Read-only albums don't index the private photos.
    if (!photoKey.isReadOnly())
    {
      elements = privatePhotoIndex.listRecords(privatePhotoKey);
      while (elements.hasMoreElements())
      {
        DatabaseInfo Element = (DatabaseInfo) elements.nextElement();
        if (Element.getToken().equals("photo"))
          addSlot(privatePhotoIndex, Element);
      }
    }
  }

  /**
   * Indexes a saved photo.
   */
  private synchronized void addSlot(RecordDatabase sourceIndex, DatabaseInfo Element)
  {
    // Entries of the public photo index go into both photos and publicPhotos, trashed ones into
    // trashedPhotos only. A UID already in
    // slotsByUid is skipped, so seeing the same entry twice adds no second slot.
    if (sourceIndex == photoIndex)
    {
      if (!slotsByUid.containsKey(Element.getName()))
      {
        // Generate the public photo slot.
        Photo TmpSlot = new Photo(this, photoIndex,
          photoKey, Element);
        if (TmpSlot.isTrashed())
          insertSorted(TmpSlot, trashedPhotos);
        else
        {
          insertSorted(TmpSlot, photos);
          insertSorted(TmpSlot, publicPhotos);
        }
        slotsByUid.put(Element.getName(), TmpSlot);
      }
    }
    else if (sourceIndex == privatePhotoIndex && !isReadOnly() && !slotsByUid
        .containsKey(Element.getName()))
    {
      // Generate the private photo slot.
      Photo TmpSlot = new Photo(this, privatePhotoIndex,
        privatePhotoKey, Element);
      // Private entries are indexed only in writable albums. A trashed one goes only into
      // trashedPhotos. Otherwise it goes into photos, but never into publicPhotos.
      if (TmpSlot.isTrashed())
      {
        insertSorted(TmpSlot, trashedPhotos);
        slotsByUid.put(Element.getName(), TmpSlot);
      }
      else
      {
        insertSorted(TmpSlot, photos);
        slotsByUid.put(Element.getName(), TmpSlot);
      }
    }
  }

  /**
   * Sorts the photos by index order (ascending).
   */
  private void insertSorted(Photo PhotoSlot, Vector Photos)
  {
    int PhotoIndex = PhotoSlot.getIndex();
    // Inserts before the first slot whose index is strictly greater, so a slot with an equal index
    // goes after the existing ones. With indices 1, 4, 4 and 7, a new 4 lands at position 3. In an
    // empty list, or when its index is the largest, the slot is appended.
    for (int i = 0; i < Photos.size(); i++)
    {
      Photo TmpSlot = null;
      // Only the read is locked. The insert below is a separate Vector call, so another thread may
      // change the list between the two.
      synchronized (Photos)
      {
        TmpSlot = (Photo) Photos.elementAt(i);
      }
      if (TmpSlot != null && TmpSlot.getIndex() > PhotoIndex)
      {
        Photos.insertElementAt(PhotoSlot, i);
        return;
      }
    }
    Photos.addElement(PhotoSlot);
  }

  /**
   * Gets a photo slot from the list of shown photos.
   */
  public Photo getPhoto(int i)
  {
    // Check if it's OK to return everything, or just the public photos.
    if (isReadOnly())
      return getPublicPhoto(i);

    synchronized (photos)
    {
      if (i >= 0 && i < photos.size())
        return (Photo) photos.elementAt(i);
    }
    return null;
  }

  /**
   * Gets the next photo slot in the list of shown photos.
   */
  public Photo getNext(Photo PhotoSlot)
  {
    // Check if it's OK to return everything, or just the public photos.
    if (isReadOnly())
      return getNextPublic(PhotoSlot);

    // Check if the slot is a trashed slot.
    if (PhotoSlot.isTrashed())
      return getNextTrashed(PhotoSlot);
    
    // From here on, PhotoSlot is a non-trashed slot in a writable album. Trashed slots walk the
    // trashed list instead.
    synchronized (photos)
    {
      // A slot not in the list yields the first photo, and an empty list yields null.
      int index = photos.indexOf(PhotoSlot);
      if (index >= 0)
      {
        // Wraps around: with 5 photos, the next of position 4 is position 0.
        index = (index + 1) % photos.size();
        return (Photo) photos.elementAt(index);
      }
      else if (photos.size() > 0)
        return (Photo) photos.elementAt(0);
    }
    return null;
  }

  /**
   * Gets the previous photo slot in the list of shown photos.
   */
  public Photo getPrevious(Photo PhotoSlot)
  {
    // Check if it's OK to return everything, or just the public photos.
    if (isReadOnly())
      return getPreviousPublic(PhotoSlot);

    // Check if the slot is a trashed slot.
    if (PhotoSlot.isTrashed())
      return getPreviousTrashed(PhotoSlot);
    
    synchronized (photos)
    {
      int index = photos.indexOf(PhotoSlot);
      if (index >= 0)
      {
        // Adding the size before taking the remainder keeps the result non-negative. With 5
        // photos, the previous of position 0 is (0 - 1 + 5) % 5 = 4.
        index = (index - 1 + photos.size()) % photos.size();
        return (Photo) photos.elementAt(index);
      }
      else if (photos.size() > 0)
        return (Photo) photos.elementAt(0);
    }
    return null;
  }

  /**
   * Gets a photo from the list of public photos.
   */
  public Photo getPublicPhoto(int i)
  {
    synchronized (publicPhotos)
    {
      if (i >= 0 && i < publicPhotos.size())
        return (Photo) publicPhotos.elementAt(i);
    }
    return null;
  }

  /**
   * Gets the next photo slot in the list of public photos.
   */
  public Photo getNextPublic(Photo PhotoSlot)
  {
    // Same wrap-around rules as getNext, over the public list only.
    synchronized (publicPhotos)
    {
      int index = publicPhotos.indexOf(PhotoSlot);
      if (index >= 0)
      {
        index = (index + 1) % publicPhotos.size();
        return (Photo) publicPhotos.elementAt(index);
      }
      else if (publicPhotos.size() > 0)
        return (Photo) publicPhotos.elementAt(0);
    }
    return null;
  }

  /**
   * Gets the previous photo slot in the list of public photos.
   */
  public Photo getPreviousPublic(Photo PhotoSlot)
  {
    // Same wrap-around rules as getPrevious, over the public list only.
    synchronized (publicPhotos)
    {
      int index = publicPhotos.indexOf(PhotoSlot);
      if (index >= 0)
      {
        index = (index - 1 + publicPhotos.size()) % publicPhotos.size();
        return (Photo) publicPhotos.elementAt(index);
      }
      else if (publicPhotos.size() > 0)
        return (Photo) publicPhotos.elementAt(0);
    }
    return null;
  }

  /**
   * Gets a photo slot from the list of trashed photos.
   */
  public Photo getTrashedPhoto(int i)
  {
    synchronized (trashedPhotos)
    {
      if (i >= 0 && i < trashedPhotos.size())
        return (Photo) trashedPhotos.elementAt(i);
    }
    return null;
  }

  /**
   * Gets the next photo slot in the list of trashed photos.
   */
  public Photo getNextTrashed(Photo PhotoSlot)
  {
    // Same wrap-around rules as getNext, over the trashed list only.
    synchronized (trashedPhotos)
    {
      int index = trashedPhotos.indexOf(PhotoSlot);
      if (index >= 0)
      {
        index = (index + 1) % trashedPhotos.size();
        return (Photo) trashedPhotos.elementAt(index);
      }
      else if (trashedPhotos.size() > 0)
        return (Photo) trashedPhotos.elementAt(0);
    }
    return null;
  }

  /**
   * Gets the previous photo slot in the list of trashed photos.
   */
  public Photo getPreviousTrashed(Photo PhotoSlot)
  {
    // Same wrap-around rules as getPrevious, over the trashed list only.
    synchronized (trashedPhotos)
    {
      int index = trashedPhotos.indexOf(PhotoSlot);
      if (index >= 0)
      {
        index = (index - 1 + trashedPhotos.size()) % trashedPhotos.size();
        return (Photo) trashedPhotos.elementAt(index);
      }
      else if (trashedPhotos.size() > 0)
        return (Photo) trashedPhotos.elementAt(0);
    }
    return null;
  }

  /**
   * Gets the number of photos that can be shown.
   */
  public int getPhotoCount()
  {
    // Check if it's OK to return everything, or just the public photos.
    if (isReadOnly())
      return getPublicCount();

    return photos.size();
  }

  /**
   * Gets the size of the trashed photo list.
   */
  public int getTrashedCount()
  {
    return trashedPhotos.size();
  }

  /**
   * Gets the size of the public photo list.
   */
  public int getPublicCount()
  {
    return publicPhotos.size();
  }

  /**
   * Enumerates the public photos.
   */
  public Enumeration getPublicPhotos()
  {
    return publicPhotos.elements();
  }

  /**
   * Enumerates the shown photos.
   */
  public Enumeration getPhotos()
  {
    return photos.elements();
  }

  /**
   * Enumerates the trashed photos.
   */
  public Enumeration getTrashedPhotos()
  {
    return trashedPhotos.elements();
  }

  /**
   * Returns true if the album is read-only.
   */
  public boolean isReadOnly()
  {
    // The album's mode follows the photo index key alone, and the public key is opened to match
    // it.
    return photoKey.isReadOnly();
  }

  /**
   * Gets the album's meta data.
   */
  public AlbumInfo getInfo()
  {
    return info;
  }

  /**
   * Saves a photo file (adds it to the album's bottom).
   */
  public void addPhoto(File PhotoFile)
  {
    try
    {
      ImageInfo Info = new ImageInfo(
        PhotoFile);
      int width = Info.getWidth();
      int height = Info.getHeight();

      // Get the index to insert the photo at.
      int index = photos.size();
      // New photos go after the highest stored index. If the last shown photo has index 7, the new
      // one gets 8; with no shown photos the index is 0.
      if (photos.size() > 0)
        index = ((Photo) photos.elementAt(
          photos.size() - 1)).getIndex() + 1;

      // A file whose width or height reads as zero or less is not saved. This method only writes
      // the entry to photoIndex and adds no slot to the lists.
      if (width > 0 && height > 0)
      {
        DatabaseInfo PhotoElement = photoIndex.createRecord(photoKey, "photo");
        photoIndex.importFile(photoKey, PhotoElement, "image", PhotoFile);
        photoIndex.writeText(photoKey, PhotoElement, "uid", PhotoElement.getName());
        photoIndex.writeText(photoKey, PhotoElement, "name", vault.util.files.FileNaming.getInstance()
          .getName(PhotoFile));
        photoIndex.writeText(photoKey, PhotoElement, "date", Long.toString(
          PhotoFile.lastModified()));
        photoIndex.writeText(photoKey, PhotoElement, "index", Integer.toString(index));
        photoIndex.writeText(photoKey, PhotoElement, "width", Integer.toString(width));
        photoIndex.writeText(photoKey, PhotoElement, "height", Integer.toString(height));
        photoIndex.addRecord(photoKey, PhotoElement);
      }
    }
    catch (Exception x) {}
  }

  /**
   * Saves a photo file as trashed (adds it to the album's bottom).
   */
  public void addTrashedPhoto(File PhotoFile)
  {
    try
    {
      ImageInfo Info = new ImageInfo(
        PhotoFile);
      int width = Info.getWidth();
      int height = Info.getHeight();

      // Get the index to insert the photo at.
      int index = photos.size();
      // The index follows the last shown photo, not the last trashed one. Shown and trashed photos
      // share one numbering, as the insert methods shift both lists.
      if (photos.size() > 0)
        index = ((Photo) photos.elementAt(
          photos.size() - 1)).getIndex() + 1;

      if (width > 0 && height > 0)
      {
        DatabaseInfo PhotoElement = photoIndex.createRecord(photoKey, "photo");
        photoIndex.importFile(photoKey, PhotoElement, "image", PhotoFile);
        photoIndex.writeText(photoKey, PhotoElement, "uid", PhotoElement.getName());
        photoIndex.writeText(photoKey, PhotoElement, "name", vault.util.files.FileNaming.getInstance()
          .getName(PhotoFile));
        photoIndex.writeText(photoKey, PhotoElement, "date", Long.toString(
          PhotoFile.lastModified()));
        photoIndex.writeText(photoKey, PhotoElement, "index", Integer.toString(index));
        photoIndex.writeText(photoKey, PhotoElement, "width", Integer.toString(width));
        photoIndex.writeText(photoKey, PhotoElement, "height", Integer.toString(height));
        // The entry goes into photoIndex with "trashed" set to true; there is no separate trash
        // index.
        photoIndex.writeText(photoKey, PhotoElement, "trashed", Boolean.toString(true));
        photoIndex.addRecord(photoKey, PhotoElement);
      }
    }
    catch (Exception x) {}
  }

  /**
   * Adds a copy of the photo to the album's photo index.
   */
  public boolean addPhoto(Photo PhotoSlot)
  {
    try
    {
      // Without the full image nothing is saved and false is returned.
      byte[] img = PhotoSlot.getImage();
      if (img == null)
        return false;
      byte[] thumbImage = null;
      byte[] screenImage = null;
      // Thumbnail and screen images are optional. A failure to get either leaves it null, and the
      // matching value is not written.
      try { thumbImage = PhotoSlot.getThumbImage(); } catch (Exception x) {}
      try { screenImage = PhotoSlot.getScreenImage(); } catch (Exception x) {}

      int width = PhotoSlot.getWidth();
      int height = PhotoSlot.getHeight();

      // Get the index to insert the photo at.
      int index = photos.size();
      if (photos.size() > 0)
        index = ((Photo) photos.elementAt(
          photos.size() - 1)).getIndex() + 1;

      DatabaseInfo PhotoElement = photoIndex.createRecord(photoKey, "photo");
      photoIndex.writeEncrypted(photoKey, PhotoElement, "image", img);
      photoIndex.writeText(photoKey, PhotoElement, "uid", PhotoElement.getName());
      photoIndex.writeText(photoKey, PhotoElement, "name",
        PhotoSlot.getName());
      photoIndex.writeText(photoKey, PhotoElement, "comment",
        PhotoSlot.getComment());
      photoIndex.writeText(photoKey, PhotoElement, "date", Long.toString(
        PhotoSlot.getDate()));
      photoIndex.writeText(photoKey, PhotoElement, "index", Integer.toString(index));
      photoIndex.writeText(photoKey, PhotoElement, "width", Integer.toString(width));
      photoIndex.writeText(photoKey, PhotoElement, "height", Integer.toString(height));
      if (thumbImage != null)
        photoIndex.writeEncrypted(photoKey, PhotoElement, "thumb_image", thumbImage);
      if (screenImage != null)
        photoIndex.writeEncrypted(photoKey, PhotoElement, "screen_image", screenImage);
      photoIndex.addRecord(photoKey, PhotoElement);
      return true;
    }
    catch (Exception x) {}
    return false;
  }

  /**
   * Adds a trashed copy of the photo to the album's photo index.
   */
  public boolean addTrashedPhoto(Photo PhotoSlot)
  {
    try
    {
      byte[] img = PhotoSlot.getImage();
      if (img == null)
        return false;
      byte[] thumbImage = null;
      byte[] screenImage = null;
      try { thumbImage = PhotoSlot.getThumbImage(); } catch (Exception x) {}
      try { screenImage = PhotoSlot.getScreenImage(); } catch (Exception x) {}

      int width = PhotoSlot.getWidth();
      int height = PhotoSlot.getHeight();

      // Get the index to insert the photo at.
      int index = photos.size();
      if (photos.size() > 0)
        index = ((Photo) photos.elementAt(
          photos.size() - 1)).getIndex() + 1;

      DatabaseInfo PhotoElement = photoIndex.createRecord(photoKey, "photo");
      photoIndex.writeEncrypted(photoKey, PhotoElement, "image", img);
      photoIndex.writeText(photoKey, PhotoElement, "uid", PhotoElement.getName());
      photoIndex.writeText(photoKey, PhotoElement, "name",
        PhotoSlot.getName());
      photoIndex.writeText(photoKey, PhotoElement, "comment",
        PhotoSlot.getComment());
      photoIndex.writeText(photoKey, PhotoElement, "date", Long.toString(
        PhotoSlot.getDate()));
      photoIndex.writeText(photoKey, PhotoElement, "index", Integer.toString(index));
      photoIndex.writeText(photoKey, PhotoElement, "width", Integer.toString(width));
      photoIndex.writeText(photoKey, PhotoElement, "height", Integer.toString(height));
      photoIndex.writeText(photoKey, PhotoElement, "trashed", Boolean.toString(true));
      if (thumbImage != null)
        photoIndex.writeEncrypted(photoKey, PhotoElement, "thumb_image", thumbImage);
      if (screenImage != null)
        photoIndex.writeEncrypted(photoKey, PhotoElement, "screen_image", screenImage);
      photoIndex.addRecord(photoKey, PhotoElement);
      return true;
    }
    catch (Exception x) {}
    return false;
  }

  /**
   * Saves a photo file (inserts the photo at the given position).
   */
  public void insertPhoto(File PhotoFile, int index)
  {
    // Get the photo index stored at the given position.
    int NewIndex = 0;
    // Expects a non-negative position. The new photo takes the stored index of the photo now at
    // that position. At or beyond the end it takes one past the last index, and in an empty album
    // it takes 0.
    if (index < photos.size())
      NewIndex = ((Photo) photos.elementAt(index)).getIndex();
    else if (photos.size() > 0)
      NewIndex = ((Photo) photos.elementAt(photos.size() - 1)).getIndex() + 1;

    // Update all of the shown photo indices.
    for (int i = photos.size() - 1; i >= 0; i--)
    {
      // Every slot with an index at or above NewIndex moves up by one to free NewIndex. With shown
      // indices 2, 5 and 9 and position 1, NewIndex is 5, and the old 5 and 9 become 6 and 10.
      Photo TmpSlot = (Photo) photos.elementAt(i);
      if (TmpSlot.getIndex() >= NewIndex)
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
    }

    // Update all of the trashed photo indices.
    for (int i = trashedPhotos.size() - 1; i >= 0; i--)
    {
      // Trashed photos are shifted by the same rule because they share the numbering.
      Photo TmpSlot = (Photo) trashedPhotos.elementAt(i);
      if (TmpSlot.getIndex() >= NewIndex)
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
    }

    try
    {
      ImageInfo Info = new ImageInfo(
        PhotoFile);
      int width = Info.getWidth();
      int height = Info.getHeight();
      if (width > 0 && height > 0)
      {
        DatabaseInfo PhotoElement = photoIndex.createRecord(photoKey, "photo");
        photoIndex.importFile(photoKey, PhotoElement, "image", PhotoFile);
        photoIndex.writeText(photoKey, PhotoElement, "uid", PhotoElement.getName());
        photoIndex.writeText(photoKey, PhotoElement, "name", vault.util.files.FileNaming.getInstance()
          .getName(PhotoFile));
        photoIndex.writeText(photoKey, PhotoElement, "date", Long.toString(
          PhotoFile.lastModified()));
        photoIndex.writeText(photoKey, PhotoElement, "index", Integer.toString(NewIndex));
        photoIndex.writeText(photoKey, PhotoElement, "width", Integer.toString(width));
        photoIndex.writeText(photoKey, PhotoElement, "height", Integer.toString(height));
        photoIndex.addRecord(photoKey, PhotoElement);
      }
    }
    catch (Exception x) {}
  }

  /**
   * Saves a photo file as trashed (inserts the photo at the given position
   * of the trashed photos).
   */
  public void insertTrashedPhoto(File PhotoFile, int index)
  {
    // Get the photo index stored at the given position.
    int NewIndex = 0;
    // The position here is within the trashed list, but the shift below covers both lists.
    if (index < trashedPhotos.size())
      NewIndex = ((Photo) trashedPhotos.elementAt(index)).getIndex();
    else if (trashedPhotos.size() > 0)
      NewIndex = ((Photo) trashedPhotos.elementAt(trashedPhotos.size() - 1)).getIndex() + 1;

    // Update all of the shown photo indices.
    for (int i = photos.size() - 1; i >= 0; i--)
    {
      Photo TmpSlot = (Photo) photos.elementAt(i);
      if (TmpSlot.getIndex() >= NewIndex)
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
    }

    // Update all of the trashed photo indices.
    for (int i = trashedPhotos.size() - 1; i >= 0; i--)
    {
      Photo TmpSlot = (Photo) trashedPhotos.elementAt(i);
      if (TmpSlot.getIndex() >= NewIndex)
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
    }

    try
    {
      ImageInfo Info = new ImageInfo(
        PhotoFile);
      int width = Info.getWidth();
      int height = Info.getHeight();
      if (width > 0 && height > 0)
      {
        DatabaseInfo PhotoElement = photoIndex.createRecord(photoKey, "photo");
        photoIndex.importFile(photoKey, PhotoElement, "image", PhotoFile);
        photoIndex.writeText(photoKey, PhotoElement, "uid", PhotoElement.getName());
        photoIndex.writeText(photoKey, PhotoElement, "name", vault.util.files.FileNaming.getInstance()
          .getName(PhotoFile));
        photoIndex.writeText(photoKey, PhotoElement, "date", Long.toString(
          PhotoFile.lastModified()));
        photoIndex.writeText(photoKey, PhotoElement, "index", Integer.toString(NewIndex));
        photoIndex.writeText(photoKey, PhotoElement, "width", Integer.toString(width));
        photoIndex.writeText(photoKey, PhotoElement, "height", Integer.toString(height));
        photoIndex.writeText(photoKey, PhotoElement, "trashed", Boolean.toString(true));
        photoIndex.addRecord(photoKey, PhotoElement);
      }
    }
    catch (Exception x) {}
  }

  /**
   * Adds a copy of a photo to the album's photo index.
   * The photo is inserted at the given position.
   */
  public boolean insertPhoto(Photo PhotoSlot, int index)
  {
    // Get the photo index stored at the given position.
    int NewIndex = 0;
    if (index < photos.size())
      NewIndex = ((Photo) photos.elementAt(index)).getIndex();
    else if (photos.size() > 0)
      NewIndex = ((Photo) photos.elementAt(photos.size() - 1)).getIndex() + 1;

    // Update all of the shown photo indices.
    for (int i = photos.size() - 1; i >= 0; i--)
    {
      Photo TmpSlot = (Photo) photos.elementAt(i);
      if (TmpSlot.getIndex() >= NewIndex)
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
    }

    // Update all of the trashed photo indices.
    for (int i = trashedPhotos.size() - 1; i >= 0; i--)
    {
      Photo TmpSlot = (Photo) trashedPhotos.elementAt(i);
      if (TmpSlot.getIndex() >= NewIndex)
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
    }

    try
    {
      byte[] img = PhotoSlot.getImage();
      if (img == null)
        return false;
      byte[] thumbImage = null;
      byte[] screenImage = null;
      try { thumbImage = PhotoSlot.getThumbImage(); } catch (Exception x) {}
      try { screenImage = PhotoSlot.getScreenImage(); } catch (Exception x) {}

      // Get the initial dimensions.
      int width = PhotoSlot.getWidth();
      int height = PhotoSlot.getHeight();

      // Now save the image.
      DatabaseInfo PhotoElement = photoIndex.createRecord(photoKey, "photo");
      photoIndex.writeEncrypted(photoKey, PhotoElement, "image", img);
      photoIndex.writeText(photoKey, PhotoElement, "uid", PhotoElement.getName());
      photoIndex.writeText(photoKey, PhotoElement, "name",
        PhotoSlot.getName());
      photoIndex.writeText(photoKey, PhotoElement, "comment",
        PhotoSlot.getComment());
      photoIndex.writeText(photoKey, PhotoElement, "date", Long.toString(
        PhotoSlot.getDate()));
      photoIndex.writeText(photoKey, PhotoElement, "index", Integer.toString(NewIndex));
      photoIndex.writeText(photoKey, PhotoElement, "width", Integer.toString(width));
      photoIndex.writeText(photoKey, PhotoElement, "height", Integer.toString(height));
      if (thumbImage != null)
        photoIndex.writeEncrypted(photoKey, PhotoElement, "thumb_image", thumbImage);
      if (screenImage != null)
        photoIndex.writeEncrypted(photoKey, PhotoElement, "screen_image", screenImage);
      photoIndex.addRecord(photoKey, PhotoElement);
      return true;
    }
    catch (Exception x) {}
    return false;
  }

  /**
   * Adds a trashed copy of a photo to the album's photo index.
   * The photo is inserted at the given position.
   */
  public boolean insertTrashedPhoto(Photo PhotoSlot, int index)
  {
    // Get the photo index stored at the given position.
    int NewIndex = 0;
    if (index < trashedPhotos.size())
      NewIndex = ((Photo) trashedPhotos.elementAt(index)).getIndex();
    else if (trashedPhotos.size() > 0)
      NewIndex = ((Photo) trashedPhotos.elementAt(trashedPhotos.size() - 1)).getIndex() + 1;

    // Update all of the shown photo indices.
    for (int i = photos.size() - 1; i >= 0; i--)
    {
      Photo TmpSlot = (Photo) photos.elementAt(i);
      if (TmpSlot.getIndex() >= NewIndex)
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
    }

    // Update all of the trashed photo indices.
    for (int i = trashedPhotos.size() - 1; i >= 0; i--)
    {
      Photo TmpSlot = (Photo) trashedPhotos.elementAt(i);
      if (TmpSlot.getIndex() >= NewIndex)
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
    }

    try
    {
      byte[] img = PhotoSlot.getImage();
      if (img == null)
        return false;
      byte[] thumbImage = null;
      byte[] screenImage = null;
      try { thumbImage = PhotoSlot.getThumbImage(); } catch (Exception x) {}
      try { screenImage = PhotoSlot.getScreenImage(); } catch (Exception x) {}

      // Get the initial dimensions.
      int width = PhotoSlot.getWidth();
      int height = PhotoSlot.getHeight();

      // Now save the image.
      DatabaseInfo PhotoElement = photoIndex.createRecord(photoKey, "photo");
      photoIndex.writeEncrypted(photoKey, PhotoElement, "image", img);
      photoIndex.writeText(photoKey, PhotoElement, "uid", PhotoElement.getName());
      photoIndex.writeText(photoKey, PhotoElement, "name",
        PhotoSlot.getName());
      photoIndex.writeText(photoKey, PhotoElement, "comment",
        PhotoSlot.getComment());
      photoIndex.writeText(photoKey, PhotoElement, "date", Long.toString(
        PhotoSlot.getDate()));
      photoIndex.writeText(photoKey, PhotoElement, "index", Integer.toString(NewIndex));
      photoIndex.writeText(photoKey, PhotoElement, "width", Integer.toString(width));
      photoIndex.writeText(photoKey, PhotoElement, "height", Integer.toString(height));
      photoIndex.writeText(photoKey, PhotoElement, "trashed", Boolean.toString(true));
      if (thumbImage != null)
        photoIndex.writeEncrypted(photoKey, PhotoElement, "thumb_image", thumbImage);
      if (screenImage != null)
        photoIndex.writeEncrypted(photoKey, PhotoElement, "screen_image", screenImage);
      photoIndex.addRecord(photoKey, PhotoElement);
      return true;
    }
    catch (Exception x) {}
    return false;
  }

  /**
   * Moves the given photo slots to the destination position (the first
   * slot at the destination and the rest after it). If the first slot
   * is a trashed slot then the other slots are also assumed to be trashed
   * slots.
   */
  public void moveSlots(Vector Slots, int dstindex)
  {
    if (Slots.size() == 0)
      return;

    // Check if the vector contains trashed or shown slots.
    boolean trashedSlots = false;
    // Only the first slot decides which list is used. The rest are taken to be of the same kind.
    Photo TmpSlot = (Photo) Slots.elementAt(0);
    if (TmpSlot.isTrashed())
      trashedSlots = true;

    if (trashedSlots)
    {
      for (int i = 0; i < Slots.size(); i++)
      {
        // Adjust the destination position if the source position is
        // before it.
        TmpSlot = (Photo) Slots.elementAt(i);
        // Each moved slot that sits before the destination pushes the target one step further, so
        // the target is found in the list as it stands with the moved slots still in it. Moving
        // the slots at positions 1 and 2 to position 3 turns 3 into 5. A slot missing from the
        // list has position -1, so it counts as well.
        if (dstindex > trashedPhotos.indexOf(TmpSlot))
          dstindex++;
      }

      // Set the adjusted starting position.
      int NewStart = 0;
      // NewStart is the stored index of the slot now at the adjusted position. When the position
      // runs past the end it is one past the last index, and for an empty list it is 0.
      if (dstindex < trashedPhotos.size())
        NewStart = ((Photo) trashedPhotos.elementAt(dstindex)).getIndex();
      else if (trashedPhotos.size() > 0)
        NewStart = ((Photo) trashedPhotos.elementAt(trashedPhotos.size() - 1)).getIndex() + 1;

      // Update all of the shown photo indices (except the last moved slot).
      for (int i = photos.size() - 1; i >= 0; i--)
      {
        Photo OtherSlot = (Photo) photos.elementAt(i);
        if (OtherSlot != TmpSlot && OtherSlot.getIndex() >= NewStart)
          OtherSlot.setIndex(OtherSlot.getIndex() + Slots.size());
      }

      // Update all of the trashed photo indices (except the last moved slot).
      for (int i = trashedPhotos.size() - 1; i >= 0; i--)
      {
        Photo OtherSlot = (Photo) trashedPhotos.elementAt(i);
        if (OtherSlot != TmpSlot && OtherSlot.getIndex() >= NewStart)
          OtherSlot.setIndex(OtherSlot.getIndex() + Slots.size());
      }

      // Set the indices of the moved photo slots.
      for (int i = Slots.size() - 1; i >= 0; i--)
      {
        TmpSlot = (Photo) Slots.elementAt(i);
        TmpSlot.setIndex(NewStart + i);
      }
    }
    else
    {
      // These are the same steps as for the trashed list, measured against the shown photos.
      for (int i = 0; i < Slots.size(); i++)
      {
        // Adjust the destination position if the source position is
        // before it.
        TmpSlot = (Photo) Slots.elementAt(i);
        if (dstindex > photos.indexOf(TmpSlot))
          dstindex++;
      }

      // Set the adjusted starting position.
      int NewStart = 0;
      if (dstindex < photos.size())
        NewStart = ((Photo) photos.elementAt(dstindex)).getIndex();
      else if (photos.size() > 0)
        NewStart = ((Photo) photos.elementAt(photos.size() - 1)).getIndex() + 1;

      // Update all of the shown photo indices (except the last moved slot).
      for (int i = photos.size() - 1; i >= 0; i--)
      {
        Photo OtherSlot = (Photo) photos.elementAt(i);
        if (OtherSlot != TmpSlot && OtherSlot.getIndex() >= NewStart)
          OtherSlot.setIndex(OtherSlot.getIndex() + Slots.size());
      }

      // Update all of the trashed photo indices (except the last moved slot).
      for (int i = trashedPhotos.size() - 1; i >= 0; i--)
      {
        Photo OtherSlot = (Photo) trashedPhotos.elementAt(i);
        if (OtherSlot != TmpSlot && OtherSlot.getIndex() >= NewStart)
          OtherSlot.setIndex(OtherSlot.getIndex() + Slots.size());
      }

      // Set the indices of the moved photo slots.
      for (int i = Slots.size() - 1; i >= 0; i--)
      {
        TmpSlot = (Photo) Slots.elementAt(i);
        TmpSlot.setIndex(NewStart + i);
      }
    }
  }

  /**
   * Gets the total size of the shown and trashed photos.
   */
  public int getTotalSize()
  {
    int filesize = 0;
    for (int i = 0; i < photos.size(); i++)
    {
      Photo TmpSlot = null;
      synchronized (photos)
      {
        // The size is checked again under the lock because the list may shrink after the loop
        // condition is read. A slot that has vanished is skipped.
        if (i < photos.size())
          TmpSlot = (Photo) photos.elementAt(i);
      }
      if (TmpSlot != null)
        filesize += TmpSlot.getImageSize();
    }
    for (int i = 0; i < trashedPhotos.size(); i++)
    {
      Photo TmpSlot = null;
      synchronized (trashedPhotos)
      {
        if (i < trashedPhotos.size())
          TmpSlot = (Photo) trashedPhotos.elementAt(i);
      }
      if (TmpSlot != null)
        filesize += TmpSlot.getImageSize();
    }
    return filesize;
  }

  /**
   * Moves the photo slot to the lists that match its trashed state.
   */
  public void updateLists(Photo PhotoSlot)
  {
    boolean changed = false;
    // A trashed slot leaves photos and publicPhotos and is added to trashedPhotos once.
    if (PhotoSlot.isTrashed())
    {
      changed |= photos.removeElement(
        PhotoSlot);
      changed |= publicPhotos.removeElement(
        PhotoSlot);
      if (!trashedPhotos.contains(PhotoSlot))
      {
        insertSorted(PhotoSlot, trashedPhotos);
        changed = true;
      }
    }
    else if (!isReadOnly())
    {
      // A restored slot is handled only in writable albums. It rejoins photos, and publicPhotos as
      // well unless it is private. In a read-only album a non-trashed slot is left as it is.
      changed |= trashedPhotos.removeElement(
        PhotoSlot);
      if (!photos.contains(PhotoSlot))
      {
        insertSorted(PhotoSlot, photos);
        changed = true;
      }
      if (!PhotoSlot.isPrivate() &&
        !publicPhotos.contains(PhotoSlot))
      {
        insertSorted(PhotoSlot, publicPhotos);
        changed = true;
      }
    }
  }

  /**
   * Gets the associated subtree.
   */
  public AlbumManager getSubtree()
  {
    return subtree;
  }

  /**
   * Opens the photo.
   */
  public void openPhoto(Photo PhotoSlot)
  {
    // Read-only albums never open photos, and failures of the viewer are ignored.
    if (isReadOnly())
      return;
    try
    {
      javax.swing.JOptionPane.showMessageDialog(null, new javax.swing.JLabel(new javax.swing.ImageIcon(PhotoSlot.getImage())),
        PhotoSlot.getName(), javax.swing.JOptionPane.PLAIN_MESSAGE);
    }
    catch (Exception x)
    {
    }
  }

  /**
   * Updates the slot position in the proper lists.
   */
  private void resortSlot(Photo PhotoSlot)
  {
    // Check if this is a trashed or shown image (they are sorted separately).
    if (PhotoSlot.isTrashed() && !isReadOnly())
    {
      // A slot is moved only when it is out of order with a direct neighbour. Removing and
      // reinserting it puts it back in place by index.
      int index = trashedPhotos.indexOf(PhotoSlot);
      if (index > 0 && ((Photo) trashedPhotos.elementAt(
          index - 1)).getIndex() > PhotoSlot.getIndex())
      {
        trashedPhotos.removeElement(PhotoSlot);
        insertSorted(PhotoSlot, trashedPhotos);
      }
      else if (index < trashedPhotos.size() - 1 && ((Photo) trashedPhotos
          .elementAt(index + 1)).getIndex() < PhotoSlot.getIndex())
      {
        trashedPhotos.removeElement(PhotoSlot);
        insertSorted(PhotoSlot, trashedPhotos);
      }
    }
    else if (!isReadOnly())
    {
      int index = photos.indexOf(PhotoSlot);
      if (index > 0 && ((Photo) photos.elementAt(
          index - 1)).getIndex() > PhotoSlot.getIndex())
      {
        photos.removeElement(PhotoSlot);
        insertSorted(PhotoSlot, photos);
        // A public slot sits in both lists, so it is resorted in publicPhotos too.
        if (!PhotoSlot.isPrivate())
        {
          publicPhotos.removeElement(PhotoSlot);
          insertSorted(PhotoSlot, publicPhotos);
        }
      }
      else if (index < photos.size() - 1 && ((Photo) photos
          .elementAt(index + 1)).getIndex() < PhotoSlot.getIndex())
      {
        photos.removeElement(PhotoSlot);
        insertSorted(PhotoSlot, photos);
        if (!PhotoSlot.isPrivate())
        {
          publicPhotos.removeElement(PhotoSlot);
          insertSorted(PhotoSlot, publicPhotos);
        }
      }
    }
    else
    {
      // In a read-only album only the public list is kept in order.
      int index = publicPhotos.indexOf(PhotoSlot);
      if (index > 0 && ((Photo) publicPhotos.elementAt(
          index - 1)).getIndex() > PhotoSlot.getIndex())
      {
        publicPhotos.removeElement(PhotoSlot);
        insertSorted(PhotoSlot, publicPhotos);
      }
      else if (index < publicPhotos.size() - 1 && ((Photo) publicPhotos
          .elementAt(index + 1)).getIndex() < PhotoSlot.getIndex())
      {
        publicPhotos.removeElement(PhotoSlot);
        insertSorted(PhotoSlot, publicPhotos);
      }
    }
  }

  /**
   * Responds to index changes (nothing to do).
   */
  public void onEvent(DatabaseEvent dbe)
  {
  }

  public String toString()
  {
    return info.getName();
  }

  public void open()
  {
  }

  public Icon getIcon()
  {
    if (isReadOnly())
      return readOnlyIcon;
    return albumIcon;
  }

  /**
   * Unloads any resources and sets the subtree to null.
   */
  public void unload()
  {
    session.removeListener(this);
    info.detach();
    Enumeration elements = photos.elements();
    while (elements.hasMoreElements())
      ((Photo) elements.nextElement()).release();
    // Public photos are also in photos, so unload runs twice for each of them.
    elements = publicPhotos.elements();
    while (elements.hasMoreElements())
      ((Photo) elements.nextElement()).release();
    elements = trashedPhotos.elements();
    while (elements.hasMoreElements())
      ((Photo) elements.nextElement()).release();
    publicPhotos.clear();
    photos.clear();
    trashedPhotos.clear();
    slotsByUid.clear();
    // After this, getSubtree returns null.
    subtree = null;
  }

  /**
   * Gets the next available index at the given position.
   */
  private int reserveIndex(int index)
  {
    // Make room at the position and update the following indices.
    index = Math.max(0, Math.min(index, photos.size()));
    // The position is first clamped to the range 0 to size, so this test only fails at size. Only
    // shown photos from the position onward are shifted by one; trashed photos are not. With
    // indices 3, 4 and 8 and position 1, the result is 4, and those two slots become 5 and 9.
    if (index >= 0 && index < photos.size())
    {
      // Update all of the photo indices.
      int NewStart = ((Photo) photos.elementAt(index)).getIndex();
      for (int i = index; i < photos.size(); i++)
      {
        Photo TmpSlot = (Photo) photos.elementAt(i);
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
      }
      return NewStart;
    }
    else if (photos.size() > 0)
      return ((Photo) photos.elementAt(photos.size() - 1)).getIndex() + 1;
    return 0;
  }

  /**
   * Gets the next available trashed index at the given position.
   */
  private int reserveTrashedIndex(int index)
  {
    // Make room at the position and update the following indices.
    index = Math.max(0, Math.min(index, trashedPhotos.size()));
    // This works like reserveIndex, over the trashed list only; shown photos are not shifted.
    if (index >= 0 && index < trashedPhotos.size())
    {
      // Update all of the photo indices.
      int NewStart = ((Photo) trashedPhotos.elementAt(index)).getIndex();
      for (int i = index; i < trashedPhotos.size(); i++)
      {
        Photo TmpSlot = (Photo) trashedPhotos.elementAt(i);
        TmpSlot.setIndex(TmpSlot.getIndex() + 1);
      }
      return NewStart;
    }
    else if (trashedPhotos.size() > 0)
      return ((Photo) trashedPhotos.elementAt(trashedPhotos.size() - 1)).getIndex() + 1;
    return 0;
  }

  /**
   * Creates the album's menu.
   */
  public AlbumMenu createMenu()
  {
    return menuBuilder.build("ALBUM", this);
  }
  protected AlbumMenuBuilder getMenuBuilder()
  {
    return menuBuilder;
  }

  /**
   * Returns the user ID.
   */
  public String getUserId()
  {
    return Base64.encode(session.getUserId());
  }

  /**
   * The name tied to the album.
   */
  public String getName()
  {
    return session.getName();
  }

  /**
   * The created timestamp.
   */
  public long getCreated()
  {
    return Base64.checksum(infoIndex.getTimestamp());
  }

  /**
   * The modification timestamp.
   */
  public long getModified()
  {
    // This is a sum of the public photos' image and info stamps plus the creation time, not a
    // point in time. It changes whenever any of those stamps change. Private and trashed photos do
    // not count.
    long Stamp = 0;
    for (int i = 0; i < getPublicCount(); i++)
    {
      Photo TmpSlot = getPublicPhoto(i);
      if (TmpSlot != null)
        Stamp += TmpSlot.getImageStamp() + TmpSlot.getInfoStamp();
    }
    return Stamp + getCreated();
  }

  /**
   * Uses the created and modified timestamps to determine an ordering.
   */
  public long getOrder()
  {
    // The creation time is counted twice, once directly and once inside getModified. Created 100
    // with stamps summing to 30 gives 100 + 130 = 230.
    return getCreated() + getModified();
  }

  /**
   * Builds the album's key from its name and meta data.
   */
  public String getKey()
  {
    // The three parts are joined without a separator.
    return session.getName() + getInfo().getAlbumPublicId() +
      getInfo().getName();
  }

  /**
   * Gets the given photo's position in the list of public photos.
   */
  public int indexOf(Photo PhotoSlot)
  {
    // The position is taken in publicPhotos. In a writable album it can differ from the position
    // used by getPhoto.
    return publicPhotos.indexOf(PhotoSlot);
  }
}
