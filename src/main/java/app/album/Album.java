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
  public Album(AlbumManager subtree, DatabaseInfo item,
                             BaseFile vaultSession, String vaultUid,
                             char[] masterKey, String passSha) throws CryptoException
  {
    this.subtree = subtree;
    itemElement = item;
    session = vaultSession;
    photos = new Vector();
    publicPhotos = new Vector();
    trashedPhotos = new Vector();
    slotsByUid = new Hashtable();

    // Each failed open is swallowed and leaves that key null; only an album whose photo index does
    // not open is refused. The indexes themselves are fetched from the session either way.
    infoIndex = vaultSession.getBase("info");
    try { infoKey = infoIndex.openAccessByKey(vaultUid, masterKey, passSha); }
    catch (CryptoException x) {}
    photoIndex = vaultSession.getBase("photos");
    try { photoKey = photoIndex.openAccessByKey(vaultUid, masterKey, passSha); }
    catch (CryptoException x) {}
    privatePhotoIndex = vaultSession.getBase("private_photos");
    try { privatePhotoKey = privatePhotoIndex.openAccessByKey(vaultUid, masterKey, passSha); }
    catch (CryptoException x) {}
    if (photoKey == null)
      throw new CryptoException("Photo index not opened", 2);

    // info and menuBuilder are built after infoKey is opened, so they receive it, or null when the
    // open failed.
    info = new AlbumInfo(this, infoIndex, infoKey);
    menuBuilder = new AlbumMenuBuilder(this, vaultSession, infoIndex, infoKey);
    // The listener is registered before loading. indexChanged does nothing, so the lists change
    // only through the calls in this class.
    session.addListener(this); // for updates

    // The key ring only decides whether a missing public index may be created. With no key ring or
    // an empty one, publicIndex can stay null.
    try { keyRing = vaultSession.unlockAccessWith(vaultUid, masterKey, passSha); }
    catch (CryptoException x) {}
    publicIndex = vaultSession.getBase("public");
    if (publicIndex == null && keyRing != null && !keyRing.isEmpty())
    {
      // The public index does not exist yet, so create it.
      try
      {
        publicIndex = vaultSession.createBaseWithAccess(keyRing, "public",
          vaultUid, masterKey);
        publicKey = publicIndex.openAccess(vaultUid, masterKey);
        DatabaseInfo ownerRecord = publicIndex.createRecord(publicKey, "owner");
        // The signed text is the session name, the encoded vault id and the account's user id,
        // joined without separators.
        String signedText = vaultSession.getName() +
          Base64.encode(vaultSession.getStoreBytes()) +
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
          publicKey = publicIndex.openAccess(vaultUid, masterKey);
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
  public AccessEntry getFactory()
  {
    return new AccessEntry(this);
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
      DatabaseInfo element = (DatabaseInfo) elements.nextElement();
      if (element.getToken().equals("photo"))
        addSlot(photoIndex, element);
    }

    // Read-only albums don't index the private photos.
    if (!photoKey.isReadOnly())
    {
      elements = privatePhotoIndex.listRecords(privatePhotoKey);
      while (elements.hasMoreElements())
      {
        DatabaseInfo element = (DatabaseInfo) elements.nextElement();
        if (element.getToken().equals("photo"))
          addSlot(privatePhotoIndex, element);
      }
    }
  }

  /**
   * Indexes a saved photo.
   */
  private synchronized void addSlot(RecordDatabase sourceIndex, DatabaseInfo element)
  {
    // Entries of the public photo index go into both photos and publicPhotos, trashed ones into
    // trashedPhotos only. A UID already in
    // slotsByUid is skipped, so seeing the same entry twice adds no second slot.
    if (sourceIndex == photoIndex)
    {
      if (!slotsByUid.containsKey(element.getName()))
      {
        // Generate the public photo slot.
        Photo tmpSlot = new Photo(this, photoIndex,
          photoKey, element);
        if (tmpSlot.isTrashed())
          insertSorted(tmpSlot, trashedPhotos);
        else
        {
          insertSorted(tmpSlot, photos);
          insertSorted(tmpSlot, publicPhotos);
        }
        slotsByUid.put(element.getName(), tmpSlot);
      }
    }
    else if (sourceIndex == privatePhotoIndex && !isReadOnly() && !slotsByUid
        .containsKey(element.getName()))
    {
      // Generate the private photo slot.
      Photo tmpSlot = new Photo(this, privatePhotoIndex,
        privatePhotoKey, element);
      // Private entries are indexed only in writable albums. A trashed one goes only into
      // trashedPhotos. Otherwise it goes into photos, but never into publicPhotos.
      if (tmpSlot.isTrashed())
      {
        insertSorted(tmpSlot, trashedPhotos);
        slotsByUid.put(element.getName(), tmpSlot);
      }
      else
      {
        insertSorted(tmpSlot, photos);
        slotsByUid.put(element.getName(), tmpSlot);
      }
    }
  }

  /**
   * Sorts the photos by index order (ascending).
   */
  private void insertSorted(Photo photoSlot, Vector sortedSlots)
  {
    int slotIndex = photoSlot.getIndex();
    // Inserts before the first slot whose index is strictly greater, so a slot with an equal index
    // goes after the existing ones. With indices 1, 4, 4 and 7, a new 4 lands at position 3. In an
    // empty list, or when its index is the largest, the slot is appended.
    for (int i = 0; i < sortedSlots.size(); i++)
    {
      Photo tmpSlot = null;
      // Only the read is locked. The insert below is a separate Vector call, so another thread may
      // change the list between the two.
      synchronized (sortedSlots)
      {
        tmpSlot = (Photo) sortedSlots.elementAt(i);
      }
      if (tmpSlot != null && tmpSlot.getIndex() > slotIndex)
      {
        sortedSlots.insertElementAt(photoSlot, i);
        return;
      }
    }
    sortedSlots.addElement(photoSlot);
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
  public Photo getNext(Photo photoSlot)
  {
    // Check if it's OK to return everything, or just the public photos.
    if (isReadOnly())
      return getNextPublic(photoSlot);

    // Check if the slot is a trashed slot.
    if (photoSlot.isTrashed())
      return getNextTrashed(photoSlot);
    
    // From here on, photoSlot is a non-trashed slot in a writable album. Trashed slots walk the
    // trashed list instead.
    synchronized (photos)
    {
      // A slot not in the list yields the first photo, and an empty list yields null.
      int index = photos.indexOf(photoSlot);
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
  public Photo getPrevious(Photo photoSlot)
  {
    // Check if it's OK to return everything, or just the public photos.
    if (isReadOnly())
      return getPreviousPublic(photoSlot);

    // Check if the slot is a trashed slot.
    if (photoSlot.isTrashed())
      return getPreviousTrashed(photoSlot);
    
    synchronized (photos)
    {
      int index = photos.indexOf(photoSlot);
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
  public Photo getNextPublic(Photo photoSlot)
  {
    // Same wrap-around rules as getNext, over the public list only.
    synchronized (publicPhotos)
    {
      int index = publicPhotos.indexOf(photoSlot);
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
  public Photo getPreviousPublic(Photo photoSlot)
  {
    // Same wrap-around rules as getPrevious, over the public list only.
    synchronized (publicPhotos)
    {
      int index = publicPhotos.indexOf(photoSlot);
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
  public Photo getNextTrashed(Photo photoSlot)
  {
    // Same wrap-around rules as getNext, over the trashed list only.
    synchronized (trashedPhotos)
    {
      int index = trashedPhotos.indexOf(photoSlot);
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
  public Photo getPreviousTrashed(Photo photoSlot)
  {
    // Same wrap-around rules as getPrevious, over the trashed list only.
    synchronized (trashedPhotos)
    {
      int index = trashedPhotos.indexOf(photoSlot);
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
  public void addPhoto(File photoFile)
  {
    try
    {
      ImageInfo imageInfo = new ImageInfo(
        photoFile);
      int width = imageInfo.getWidth();
      int height = imageInfo.getHeight();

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
        DatabaseInfo photoElement = photoIndex.createRecord(photoKey, "photo");
        photoIndex.importFile(photoKey, photoElement, "image", photoFile);
        photoIndex.writeText(photoKey, photoElement, "uid", photoElement.getName());
        photoIndex.writeText(photoKey, photoElement, "name", vault.util.files.FileNaming.getInstance()
          .getName(photoFile));
        photoIndex.writeText(photoKey, photoElement, "date", Long.toString(
          photoFile.lastModified()));
        photoIndex.writeText(photoKey, photoElement, "index", Integer.toString(index));
        photoIndex.writeText(photoKey, photoElement, "width", Integer.toString(width));
        photoIndex.writeText(photoKey, photoElement, "height", Integer.toString(height));
        photoIndex.addRecord(photoKey, photoElement);
      }
    }
    catch (Exception x) {}
  }

  /**
   * Saves a photo file as trashed (adds it to the album's bottom).
   */
  public void addTrashedPhoto(File photoFile)
  {
    try
    {
      ImageInfo imageInfo = new ImageInfo(
        photoFile);
      int width = imageInfo.getWidth();
      int height = imageInfo.getHeight();

      // Get the index to insert the photo at.
      int index = photos.size();
      // The index follows the last shown photo, not the last trashed one. Shown and trashed photos
      // share one numbering, as the insert methods shift both lists.
      if (photos.size() > 0)
        index = ((Photo) photos.elementAt(
          photos.size() - 1)).getIndex() + 1;

      if (width > 0 && height > 0)
      {
        DatabaseInfo photoElement = photoIndex.createRecord(photoKey, "photo");
        photoIndex.importFile(photoKey, photoElement, "image", photoFile);
        photoIndex.writeText(photoKey, photoElement, "uid", photoElement.getName());
        photoIndex.writeText(photoKey, photoElement, "name", vault.util.files.FileNaming.getInstance()
          .getName(photoFile));
        photoIndex.writeText(photoKey, photoElement, "date", Long.toString(
          photoFile.lastModified()));
        photoIndex.writeText(photoKey, photoElement, "index", Integer.toString(index));
        photoIndex.writeText(photoKey, photoElement, "width", Integer.toString(width));
        photoIndex.writeText(photoKey, photoElement, "height", Integer.toString(height));
        // The entry goes into photoIndex with "trashed" set to true; there is no separate trash
        // index.
        photoIndex.writeText(photoKey, photoElement, "trashed", Boolean.toString(true));
        photoIndex.addRecord(photoKey, photoElement);
      }
    }
    catch (Exception x) {}
  }

  /**
   * Adds a copy of the photo to the album's photo index.
   */
  public boolean addPhoto(Photo photoSlot)
  {
    try
    {
      // Without the full image nothing is saved and false is returned.
      byte[] img = photoSlot.getImage();
      if (img == null)
        return false;
      byte[] thumbImage = null;
      byte[] screenImage = null;
      // Thumbnail and screen images are optional. A failure to get either leaves it null, and the
      // matching value is not written.
      try { thumbImage = photoSlot.getThumbImage(); } catch (Exception x) {}
      try { screenImage = photoSlot.getScreenImage(); } catch (Exception x) {}

      int width = photoSlot.getWidth();
      int height = photoSlot.getHeight();

      // Get the index to insert the photo at.
      int index = photos.size();
      if (photos.size() > 0)
        index = ((Photo) photos.elementAt(
          photos.size() - 1)).getIndex() + 1;

      DatabaseInfo photoElement = photoIndex.createRecord(photoKey, "photo");
      photoIndex.writeEncrypted(photoKey, photoElement, "image", img);
      photoIndex.writeText(photoKey, photoElement, "uid", photoElement.getName());
      photoIndex.writeText(photoKey, photoElement, "name",
        photoSlot.getName());
      photoIndex.writeText(photoKey, photoElement, "comment",
        photoSlot.getComment());
      photoIndex.writeText(photoKey, photoElement, "date", Long.toString(
        photoSlot.getDate()));
      photoIndex.writeText(photoKey, photoElement, "index", Integer.toString(index));
      photoIndex.writeText(photoKey, photoElement, "width", Integer.toString(width));
      photoIndex.writeText(photoKey, photoElement, "height", Integer.toString(height));
      if (thumbImage != null)
        photoIndex.writeEncrypted(photoKey, photoElement, "thumb_image", thumbImage);
      if (screenImage != null)
        photoIndex.writeEncrypted(photoKey, photoElement, "screen_image", screenImage);
      photoIndex.addRecord(photoKey, photoElement);
      return true;
    }
    catch (Exception x) {}
    return false;
  }

  /**
   * Adds a trashed copy of the photo to the album's photo index.
   */
  public boolean addTrashedPhoto(Photo photoSlot)
  {
    try
    {
      byte[] img = photoSlot.getImage();
      if (img == null)
        return false;
      byte[] thumbImage = null;
      byte[] screenImage = null;
      try { thumbImage = photoSlot.getThumbImage(); } catch (Exception x) {}
      try { screenImage = photoSlot.getScreenImage(); } catch (Exception x) {}

      int width = photoSlot.getWidth();
      int height = photoSlot.getHeight();

      // Get the index to insert the photo at.
      int index = photos.size();
      if (photos.size() > 0)
        index = ((Photo) photos.elementAt(
          photos.size() - 1)).getIndex() + 1;

      DatabaseInfo photoElement = photoIndex.createRecord(photoKey, "photo");
      photoIndex.writeEncrypted(photoKey, photoElement, "image", img);
      photoIndex.writeText(photoKey, photoElement, "uid", photoElement.getName());
      photoIndex.writeText(photoKey, photoElement, "name",
        photoSlot.getName());
      photoIndex.writeText(photoKey, photoElement, "comment",
        photoSlot.getComment());
      photoIndex.writeText(photoKey, photoElement, "date", Long.toString(
        photoSlot.getDate()));
      photoIndex.writeText(photoKey, photoElement, "index", Integer.toString(index));
      photoIndex.writeText(photoKey, photoElement, "width", Integer.toString(width));
      photoIndex.writeText(photoKey, photoElement, "height", Integer.toString(height));
      photoIndex.writeText(photoKey, photoElement, "trashed", Boolean.toString(true));
      if (thumbImage != null)
        photoIndex.writeEncrypted(photoKey, photoElement, "thumb_image", thumbImage);
      if (screenImage != null)
        photoIndex.writeEncrypted(photoKey, photoElement, "screen_image", screenImage);
      photoIndex.addRecord(photoKey, photoElement);
      return true;
    }
    catch (Exception x) {}
    return false;
  }

  /**
   * Saves a photo file (inserts the photo at the given position).
   */
  public void insertPhoto(File photoFile, int index)
  {
    // Get the photo index stored at the given position.
    int newIndex = 0;
    // Expects a non-negative position. The new photo takes the stored index of the photo now at
    // that position. At or beyond the end it takes one past the last index, and in an empty album
    // it takes 0.
    if (index < photos.size())
      newIndex = ((Photo) photos.elementAt(index)).getIndex();
    else if (photos.size() > 0)
      newIndex = ((Photo) photos.elementAt(photos.size() - 1)).getIndex() + 1;

    // Update all of the shown photo indices.
    for (int i = photos.size() - 1; i >= 0; i--)
    {
      // Every slot with an index at or above newIndex moves up by one to free newIndex. With shown
      // indices 2, 5 and 9 and position 1, newIndex is 5, and the old 5 and 9 become 6 and 10.
      Photo tmpSlot = (Photo) photos.elementAt(i);
      if (tmpSlot.getIndex() >= newIndex)
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
    }

    // Update all of the trashed photo indices.
    for (int i = trashedPhotos.size() - 1; i >= 0; i--)
    {
      // Trashed photos are shifted by the same rule because they share the numbering.
      Photo tmpSlot = (Photo) trashedPhotos.elementAt(i);
      if (tmpSlot.getIndex() >= newIndex)
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
    }

    try
    {
      ImageInfo imageInfo = new ImageInfo(
        photoFile);
      int width = imageInfo.getWidth();
      int height = imageInfo.getHeight();
      if (width > 0 && height > 0)
      {
        DatabaseInfo photoElement = photoIndex.createRecord(photoKey, "photo");
        photoIndex.importFile(photoKey, photoElement, "image", photoFile);
        photoIndex.writeText(photoKey, photoElement, "uid", photoElement.getName());
        photoIndex.writeText(photoKey, photoElement, "name", vault.util.files.FileNaming.getInstance()
          .getName(photoFile));
        photoIndex.writeText(photoKey, photoElement, "date", Long.toString(
          photoFile.lastModified()));
        photoIndex.writeText(photoKey, photoElement, "index", Integer.toString(newIndex));
        photoIndex.writeText(photoKey, photoElement, "width", Integer.toString(width));
        photoIndex.writeText(photoKey, photoElement, "height", Integer.toString(height));
        photoIndex.addRecord(photoKey, photoElement);
      }
    }
    catch (Exception x) {}
  }

  /**
   * Saves a photo file as trashed (inserts the photo at the given position
   * of the trashed photos).
   */
  public void insertTrashedPhoto(File photoFile, int index)
  {
    // Get the photo index stored at the given position.
    int newIndex = 0;
    // The position here is within the trashed list, but the shift below covers both lists.
    if (index < trashedPhotos.size())
      newIndex = ((Photo) trashedPhotos.elementAt(index)).getIndex();
    else if (trashedPhotos.size() > 0)
      newIndex = ((Photo) trashedPhotos.elementAt(trashedPhotos.size() - 1)).getIndex() + 1;

    // Update all of the shown photo indices.
    for (int i = photos.size() - 1; i >= 0; i--)
    {
      Photo tmpSlot = (Photo) photos.elementAt(i);
      if (tmpSlot.getIndex() >= newIndex)
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
    }

    // Update all of the trashed photo indices.
    for (int i = trashedPhotos.size() - 1; i >= 0; i--)
    {
      Photo tmpSlot = (Photo) trashedPhotos.elementAt(i);
      if (tmpSlot.getIndex() >= newIndex)
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
    }

    try
    {
      ImageInfo imageInfo = new ImageInfo(
        photoFile);
      int width = imageInfo.getWidth();
      int height = imageInfo.getHeight();
      if (width > 0 && height > 0)
      {
        DatabaseInfo photoElement = photoIndex.createRecord(photoKey, "photo");
        photoIndex.importFile(photoKey, photoElement, "image", photoFile);
        photoIndex.writeText(photoKey, photoElement, "uid", photoElement.getName());
        photoIndex.writeText(photoKey, photoElement, "name", vault.util.files.FileNaming.getInstance()
          .getName(photoFile));
        photoIndex.writeText(photoKey, photoElement, "date", Long.toString(
          photoFile.lastModified()));
        photoIndex.writeText(photoKey, photoElement, "index", Integer.toString(newIndex));
        photoIndex.writeText(photoKey, photoElement, "width", Integer.toString(width));
        photoIndex.writeText(photoKey, photoElement, "height", Integer.toString(height));
        photoIndex.writeText(photoKey, photoElement, "trashed", Boolean.toString(true));
        photoIndex.addRecord(photoKey, photoElement);
      }
    }
    catch (Exception x) {}
  }

  /**
   * Adds a copy of a photo to the album's photo index.
   * The photo is inserted at the given position.
   */
  public boolean insertPhoto(Photo photoSlot, int index)
  {
    // Get the photo index stored at the given position.
    int newIndex = 0;
    if (index < photos.size())
      newIndex = ((Photo) photos.elementAt(index)).getIndex();
    else if (photos.size() > 0)
      newIndex = ((Photo) photos.elementAt(photos.size() - 1)).getIndex() + 1;

    // Update all of the shown photo indices.
    for (int i = photos.size() - 1; i >= 0; i--)
    {
      Photo tmpSlot = (Photo) photos.elementAt(i);
      if (tmpSlot.getIndex() >= newIndex)
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
    }

    // Update all of the trashed photo indices.
    for (int i = trashedPhotos.size() - 1; i >= 0; i--)
    {
      Photo tmpSlot = (Photo) trashedPhotos.elementAt(i);
      if (tmpSlot.getIndex() >= newIndex)
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
    }

    try
    {
      byte[] img = photoSlot.getImage();
      if (img == null)
        return false;
      byte[] thumbImage = null;
      byte[] screenImage = null;
      try { thumbImage = photoSlot.getThumbImage(); } catch (Exception x) {}
      try { screenImage = photoSlot.getScreenImage(); } catch (Exception x) {}

      // Get the initial dimensions.
      int width = photoSlot.getWidth();
      int height = photoSlot.getHeight();

      // Now save the image.
      DatabaseInfo photoElement = photoIndex.createRecord(photoKey, "photo");
      photoIndex.writeEncrypted(photoKey, photoElement, "image", img);
      photoIndex.writeText(photoKey, photoElement, "uid", photoElement.getName());
      photoIndex.writeText(photoKey, photoElement, "name",
        photoSlot.getName());
      photoIndex.writeText(photoKey, photoElement, "comment",
        photoSlot.getComment());
      photoIndex.writeText(photoKey, photoElement, "date", Long.toString(
        photoSlot.getDate()));
      photoIndex.writeText(photoKey, photoElement, "index", Integer.toString(newIndex));
      photoIndex.writeText(photoKey, photoElement, "width", Integer.toString(width));
      photoIndex.writeText(photoKey, photoElement, "height", Integer.toString(height));
      if (thumbImage != null)
        photoIndex.writeEncrypted(photoKey, photoElement, "thumb_image", thumbImage);
      if (screenImage != null)
        photoIndex.writeEncrypted(photoKey, photoElement, "screen_image", screenImage);
      photoIndex.addRecord(photoKey, photoElement);
      return true;
    }
    catch (Exception x) {}
    return false;
  }

  /**
   * Adds a trashed copy of a photo to the album's photo index.
   * The photo is inserted at the given position.
   */
  public boolean insertTrashedPhoto(Photo photoSlot, int index)
  {
    // Get the photo index stored at the given position.
    int newIndex = 0;
    if (index < trashedPhotos.size())
      newIndex = ((Photo) trashedPhotos.elementAt(index)).getIndex();
    else if (trashedPhotos.size() > 0)
      newIndex = ((Photo) trashedPhotos.elementAt(trashedPhotos.size() - 1)).getIndex() + 1;

    // Update all of the shown photo indices.
    for (int i = photos.size() - 1; i >= 0; i--)
    {
      Photo tmpSlot = (Photo) photos.elementAt(i);
      if (tmpSlot.getIndex() >= newIndex)
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
    }

    // Update all of the trashed photo indices.
    for (int i = trashedPhotos.size() - 1; i >= 0; i--)
    {
      Photo tmpSlot = (Photo) trashedPhotos.elementAt(i);
      if (tmpSlot.getIndex() >= newIndex)
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
    }

    try
    {
      byte[] img = photoSlot.getImage();
      if (img == null)
        return false;
      byte[] thumbImage = null;
      byte[] screenImage = null;
      try { thumbImage = photoSlot.getThumbImage(); } catch (Exception x) {}
      try { screenImage = photoSlot.getScreenImage(); } catch (Exception x) {}

      // Get the initial dimensions.
      int width = photoSlot.getWidth();
      int height = photoSlot.getHeight();

      // Now save the image.
      DatabaseInfo photoElement = photoIndex.createRecord(photoKey, "photo");
      photoIndex.writeEncrypted(photoKey, photoElement, "image", img);
      photoIndex.writeText(photoKey, photoElement, "uid", photoElement.getName());
      photoIndex.writeText(photoKey, photoElement, "name",
        photoSlot.getName());
      photoIndex.writeText(photoKey, photoElement, "comment",
        photoSlot.getComment());
      photoIndex.writeText(photoKey, photoElement, "date", Long.toString(
        photoSlot.getDate()));
      photoIndex.writeText(photoKey, photoElement, "index", Integer.toString(newIndex));
      photoIndex.writeText(photoKey, photoElement, "width", Integer.toString(width));
      photoIndex.writeText(photoKey, photoElement, "height", Integer.toString(height));
      photoIndex.writeText(photoKey, photoElement, "trashed", Boolean.toString(true));
      if (thumbImage != null)
        photoIndex.writeEncrypted(photoKey, photoElement, "thumb_image", thumbImage);
      if (screenImage != null)
        photoIndex.writeEncrypted(photoKey, photoElement, "screen_image", screenImage);
      photoIndex.addRecord(photoKey, photoElement);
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
  public void moveSlots(Vector movedSlots, int dstindex)
  {
    if (movedSlots.size() == 0)
      return;

    // Check if the vector contains trashed or shown slots.
    boolean trashedSlots = false;
    // Only the first slot decides which list is used. The rest are taken to be of the same kind.
    Photo tmpSlot = (Photo) movedSlots.elementAt(0);
    if (tmpSlot.isTrashed())
      trashedSlots = true;

    if (trashedSlots)
    {
      for (int i = 0; i < movedSlots.size(); i++)
      {
        // Adjust the destination position if the source position is
        // before it.
        tmpSlot = (Photo) movedSlots.elementAt(i);
        // Each moved slot that sits before the destination pushes the target one step further, so
        // the target is found in the list as it stands with the moved slots still in it. Moving
        // the slots at positions 1 and 2 to position 3 turns 3 into 5. A slot missing from the
        // list has position -1, so it counts as well.
        if (dstindex > trashedPhotos.indexOf(tmpSlot))
          dstindex++;
      }

      // Set the adjusted starting position.
      int newStart = 0;
      // newStart is the stored index of the slot now at the adjusted position. When the position
      // runs past the end it is one past the last index, and for an empty list it is 0.
      if (dstindex < trashedPhotos.size())
        newStart = ((Photo) trashedPhotos.elementAt(dstindex)).getIndex();
      else if (trashedPhotos.size() > 0)
        newStart = ((Photo) trashedPhotos.elementAt(trashedPhotos.size() - 1)).getIndex() + 1;

      // Update all of the shown photo indices (except the last moved slot).
      for (int i = photos.size() - 1; i >= 0; i--)
      {
        Photo otherSlot = (Photo) photos.elementAt(i);
        if (otherSlot != tmpSlot && otherSlot.getIndex() >= newStart)
          otherSlot.setIndex(otherSlot.getIndex() + movedSlots.size());
      }

      // Update all of the trashed photo indices (except the last moved slot).
      for (int i = trashedPhotos.size() - 1; i >= 0; i--)
      {
        Photo otherSlot = (Photo) trashedPhotos.elementAt(i);
        if (otherSlot != tmpSlot && otherSlot.getIndex() >= newStart)
          otherSlot.setIndex(otherSlot.getIndex() + movedSlots.size());
      }

      // Set the indices of the moved photo slots.
      for (int i = movedSlots.size() - 1; i >= 0; i--)
      {
        tmpSlot = (Photo) movedSlots.elementAt(i);
        tmpSlot.setIndex(newStart + i);
      }
    }
    else
    {
      // These are the same steps as for the trashed list, measured against the shown photos.
      for (int i = 0; i < movedSlots.size(); i++)
      {
        // Adjust the destination position if the source position is
        // before it.
        tmpSlot = (Photo) movedSlots.elementAt(i);
        if (dstindex > photos.indexOf(tmpSlot))
          dstindex++;
      }

      // Set the adjusted starting position.
      int newStart = 0;
      if (dstindex < photos.size())
        newStart = ((Photo) photos.elementAt(dstindex)).getIndex();
      else if (photos.size() > 0)
        newStart = ((Photo) photos.elementAt(photos.size() - 1)).getIndex() + 1;

      // Update all of the shown photo indices (except the last moved slot).
      for (int i = photos.size() - 1; i >= 0; i--)
      {
        Photo otherSlot = (Photo) photos.elementAt(i);
        if (otherSlot != tmpSlot && otherSlot.getIndex() >= newStart)
          otherSlot.setIndex(otherSlot.getIndex() + movedSlots.size());
      }

      // Update all of the trashed photo indices (except the last moved slot).
      for (int i = trashedPhotos.size() - 1; i >= 0; i--)
      {
        Photo otherSlot = (Photo) trashedPhotos.elementAt(i);
        if (otherSlot != tmpSlot && otherSlot.getIndex() >= newStart)
          otherSlot.setIndex(otherSlot.getIndex() + movedSlots.size());
      }

      // Set the indices of the moved photo slots.
      for (int i = movedSlots.size() - 1; i >= 0; i--)
      {
        tmpSlot = (Photo) movedSlots.elementAt(i);
        tmpSlot.setIndex(newStart + i);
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
      Photo tmpSlot = null;
      synchronized (photos)
      {
        // The size is checked again under the lock because the list may shrink after the loop
        // condition is read. A slot that has vanished is skipped.
        if (i < photos.size())
          tmpSlot = (Photo) photos.elementAt(i);
      }
      if (tmpSlot != null)
        filesize += tmpSlot.getImageSize();
    }
    for (int i = 0; i < trashedPhotos.size(); i++)
    {
      Photo tmpSlot = null;
      synchronized (trashedPhotos)
      {
        if (i < trashedPhotos.size())
          tmpSlot = (Photo) trashedPhotos.elementAt(i);
      }
      if (tmpSlot != null)
        filesize += tmpSlot.getImageSize();
    }
    return filesize;
  }

  /**
   * Moves the photo slot to the lists that match its trashed state.
   */
  public void updateLists(Photo photoSlot)
  {
    boolean changed = false;
    // A trashed slot leaves photos and publicPhotos and is added to trashedPhotos once.
    if (photoSlot.isTrashed())
    {
      changed |= photos.removeElement(
        photoSlot);
      changed |= publicPhotos.removeElement(
        photoSlot);
      if (!trashedPhotos.contains(photoSlot))
      {
        insertSorted(photoSlot, trashedPhotos);
        changed = true;
      }
    }
    else if (!isReadOnly())
    {
      // A restored slot is handled only in writable albums. It rejoins photos, and publicPhotos as
      // well unless it is private. In a read-only album a non-trashed slot is left as it is.
      changed |= trashedPhotos.removeElement(
        photoSlot);
      if (!photos.contains(photoSlot))
      {
        insertSorted(photoSlot, photos);
        changed = true;
      }
      if (!photoSlot.isPrivate() &&
        !publicPhotos.contains(photoSlot))
      {
        insertSorted(photoSlot, publicPhotos);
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
  public void openPhoto(Photo photoSlot)
  {
    // Read-only albums never open photos, and failures of the viewer are ignored.
    if (isReadOnly())
      return;
    try
    {
      javax.swing.JOptionPane.showMessageDialog(null, new javax.swing.JLabel(new javax.swing.ImageIcon(photoSlot.getImage())),
        photoSlot.getName(), javax.swing.JOptionPane.PLAIN_MESSAGE);
    }
    catch (Exception x)
    {
    }
  }

  /**
   * Updates the slot position in the proper lists.
   */
  private void resortSlot(Photo photoSlot)
  {
    // Check if this is a trashed or shown image (they are sorted separately).
    if (photoSlot.isTrashed() && !isReadOnly())
    {
      // A slot is moved only when it is out of order with a direct neighbour. Removing and
      // reinserting it puts it back in place by index.
      int index = trashedPhotos.indexOf(photoSlot);
      if (index > 0 && ((Photo) trashedPhotos.elementAt(
          index - 1)).getIndex() > photoSlot.getIndex())
      {
        trashedPhotos.removeElement(photoSlot);
        insertSorted(photoSlot, trashedPhotos);
      }
      else if (index < trashedPhotos.size() - 1 && ((Photo) trashedPhotos
          .elementAt(index + 1)).getIndex() < photoSlot.getIndex())
      {
        trashedPhotos.removeElement(photoSlot);
        insertSorted(photoSlot, trashedPhotos);
      }
    }
    else if (!isReadOnly())
    {
      int index = photos.indexOf(photoSlot);
      if (index > 0 && ((Photo) photos.elementAt(
          index - 1)).getIndex() > photoSlot.getIndex())
      {
        photos.removeElement(photoSlot);
        insertSorted(photoSlot, photos);
        // A public slot sits in both lists, so it is resorted in publicPhotos too.
        if (!photoSlot.isPrivate())
        {
          publicPhotos.removeElement(photoSlot);
          insertSorted(photoSlot, publicPhotos);
        }
      }
      else if (index < photos.size() - 1 && ((Photo) photos
          .elementAt(index + 1)).getIndex() < photoSlot.getIndex())
      {
        photos.removeElement(photoSlot);
        insertSorted(photoSlot, photos);
        if (!photoSlot.isPrivate())
        {
          publicPhotos.removeElement(photoSlot);
          insertSorted(photoSlot, publicPhotos);
        }
      }
    }
    else
    {
      // In a read-only album only the public list is kept in order.
      int index = publicPhotos.indexOf(photoSlot);
      if (index > 0 && ((Photo) publicPhotos.elementAt(
          index - 1)).getIndex() > photoSlot.getIndex())
      {
        publicPhotos.removeElement(photoSlot);
        insertSorted(photoSlot, publicPhotos);
      }
      else if (index < publicPhotos.size() - 1 && ((Photo) publicPhotos
          .elementAt(index + 1)).getIndex() < photoSlot.getIndex())
      {
        publicPhotos.removeElement(photoSlot);
        insertSorted(photoSlot, publicPhotos);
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
      int newStart = ((Photo) photos.elementAt(index)).getIndex();
      for (int i = index; i < photos.size(); i++)
      {
        Photo tmpSlot = (Photo) photos.elementAt(i);
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
      }
      return newStart;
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
      int newStart = ((Photo) trashedPhotos.elementAt(index)).getIndex();
      for (int i = index; i < trashedPhotos.size(); i++)
      {
        Photo tmpSlot = (Photo) trashedPhotos.elementAt(i);
        tmpSlot.setIndex(tmpSlot.getIndex() + 1);
      }
      return newStart;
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
    return Base64.checksum(infoIndex.getSignature());
  }

  /**
   * The modification timestamp.
   */
  public long getModified()
  {
    // This is a sum of the public photos' image and info stamps plus the creation time, not a
    // point in time. It changes whenever any of those stamps change. Private and trashed photos do
    // not count.
    long stamp = 0;
    for (int i = 0; i < getPublicCount(); i++)
    {
      Photo tmpSlot = getPublicPhoto(i);
      if (tmpSlot != null)
        stamp += tmpSlot.getImageStamp() + tmpSlot.getInfoStamp();
    }
    return stamp + getCreated();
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
  public int indexOf(Photo photoSlot)
  {
    // The position is taken in publicPhotos. In a writable album it can differ from the position
    // used by getPhoto.
    return publicPhotos.indexOf(photoSlot);
  }
}
