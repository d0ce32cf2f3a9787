/*
 * Represents one photo record of an album's RecordDatabase. Metadata fields are read lazily on
 * first access, each guarded by its own loaded flag and the shared lock, and then cached. Setters
 * load the current value first, write through to storage, and update the cache only after the
 * write succeeds. Full, screen and thumbnail images are written with writeEncrypted and read with
 * readDecrypted or decryptToFile. The checksum, stamp and size methods read through readDigest,
 * readLength or isFieldValid without the session. The constructor makes sure a uid field exists,
 * and release drops the album.
 */
package app.album;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import app.store.CryptoException;
import app.store.DatabaseInfo;
import app.store.RecordDatabase;
import app.store.Transformer;
import app.util.Base64;
import app.util.FileIO;

public class Photo {

   private Album album;
   private RecordDatabase storage;
   private Transformer session;
   private DatabaseInfo record;

   private Vector cache;

   private int index;
   private String uid;
   private String name = "";
   private String comment = "";
   private int width = 0;
   private int height = 0;
   private long date;
   private boolean isPrivate;
   private boolean trashed;

   private Folder folder;
   private boolean folderLoaded;

   /**
    * Shared by all load methods. Getters test the flag without locking, and each loader tests it
    * again inside the lock, so a field is read from storage at most once.
    */
   private Object lock = new Object();
   private boolean indexLoaded = false;
   private boolean uidLoaded = false;
   private boolean nameLoaded = false;
   private boolean thumbAbsent = false;
   private boolean widthLoaded = false;
   private boolean heightLoaded = false;
   private boolean dateLoaded = false;
   private boolean trashedLoaded = false;
   private boolean commentLoaded = false;
   private boolean privateLoaded = false;
   /**
    * The store methods reset the matching absent flag to false before they write.
    */
   private boolean screenAbsent = false;
   private boolean imageAbsent = false;

   protected Photo(Album album, RecordDatabase storage, Transformer session, DatabaseInfo record) {
      this.album = album;
      this.storage = storage;
      this.session = session;
      this.record = record;
      this.cache = new Vector();
      initUid();
   }

   /**
    * Does nothing when a non-empty uid is stored. Otherwise, including after a CryptoException on
    * the read, it writes the record name as the uid unless the session is read-only.
    */
   private void initUid() {
      try {
         String uid = storage.readText(session, record, "uid");
         if (uid != null && uid.length() > 0)
            return;
      } catch (CryptoException e) {
      }
      try {
         if (!session.isReadOnly())
            storage.writeText(session, record, "uid", record.getName());
      } catch (CryptoException e) {
      }
   }

   protected RecordDatabase getStorage() {
      return storage;
   }

   protected Transformer getSession() {
      return session;
   }

   protected DatabaseInfo getRecord() {
      return record;
   }

   public String getUid() {
      if (!uidLoaded)
         loadUid();
      return uid;
   }

   /**
    * A null value or a CryptoException gives defaultValue.
    */
   private String readString(String field, String defaultValue) {
      try {
         String result = storage.readText(session, record, field);
         if (result == null)
            result = defaultValue;
         return result;
      } catch (CryptoException e) {
         return defaultValue;
      }
   }

   /**
    * Unparseable text or a read error gives defaultValue; for example "7a" with default 0 gives 0.
    */
   private int readInt(String field, int defaultValue) {
      try {
         String result = storage.readText(session, record, field);
         int value = defaultValue;
         if (result != null)
            try {
               value = Integer.parseInt(result);
            } catch (Throwable e) {
            }
         return value;
      } catch (CryptoException e) {
         return defaultValue;
      }
   }

   private long readLong(String field, long defaultValue) {
      try {
         String result = storage.readText(session, record, field);
         long value = defaultValue;
         if (result != null)
            try {
               value = Long.parseLong(result);
            } catch (Throwable e) {
            }
         return value;
      } catch (CryptoException e) {
         return defaultValue;
      }
   }

   /**
    * Only the exact text "true" gives true; any other stored text gives false, not the default.
    */
   private boolean readBoolean(String field, boolean defaultValue) {
      try {
         String result = storage.readText(session, record, field);
         boolean value = defaultValue;
         if (result != null)
            try {
               value = "true".equals(result);
            } catch (Throwable e) {
            }
         return value;
      } catch (CryptoException e) {
         return defaultValue;
      }
   }

   public Album getAlbum() {
      return album;
   }

   /**
    * Returns null when the image is flagged absent or cannot be decrypted.
    */
   public byte[] getImage() {
      if (imageAbsent)
         return null;
      try {
         return storage.readDecrypted(session, record, "image");
      } catch (CryptoException e) {
         return null;
      }
   }

   /**
    * Reports any exception as false, whereas saveScreenImage and saveThumbImage swallow failures
    * silently.
    */
   public boolean saveImage(File file) {
      try {
         storage.decryptToFile(session, record, "image", file);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public void saveScreenImage(File file) {
      try {
         storage.decryptToFile(session, record, "screen_image", file);
      } catch (Exception e) {
      }
   }

   public void saveThumbImage(File file) {
      try {
         storage.decryptToFile(session, record, "thumb_image", file);
      } catch (Exception e) {
      }
   }

   public byte[] getScreenImage() {
      if (screenAbsent)
         return null;
      try {
         return storage.readDecrypted(session, record, "screen_image");
      } catch (CryptoException e) {
         return null;
      }
   }

   public byte[] getThumbImage() {
      if (thumbAbsent)
         return null;
      try {
         return storage.readDecrypted(session, record, "thumb_image");
      } catch (CryptoException e) {
         return null;
      }
   }

   /**
    * Synchronized on this Photo, which is a different monitor from lock; a failing file read or
    * write is ignored.
    */
   public synchronized void storeThumbImage(File file) {
      try {
         thumbAbsent = false;
         byte[] image = FileIO.readBytes(file);
         storage.writeEncrypted(session, record, "thumb_image", image);
      } catch (Exception e) {
      }
   }

   public synchronized void storeThumbImage(byte[] image) {
      try {
         thumbAbsent = false;
         storage.writeEncrypted(session, record, "thumb_image", image);
      } catch (Exception e) {
      }
   }

   public synchronized void storeScreenImage(File file) {
      try {
         screenAbsent = false;
         byte[] image = FileIO.readBytes(file);
         storage.writeEncrypted(session, record, "screen_image", image);
      } catch (Exception e) {
      }
   }

   public synchronized void storeScreenImage(byte[] image) {
      try {
         screenAbsent = false;
         storage.writeEncrypted(session, record, "screen_image", image);
      } catch (Exception e) {
      }
   }

   /**
    * Returns false when the file could not be read or the image not stored.
    */
   public synchronized boolean storeImage(File file) {
      try {
         imageAbsent = false;
         byte[] image = FileIO.readBytes(file);
         storage.writeEncrypted(session, record, "image", image);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public synchronized boolean storeImage(byte[] image) {
      try {
         imageAbsent = false;
         storage.writeEncrypted(session, record, "image", image);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public int getIndex() {
      if (!indexLoaded)
         loadIndex();
      return index;
   }

   public String getName() {
      if (!nameLoaded)
         loadName();
      return name;
   }

   /**
    * The current index is loaded first so that an unchanged value skips the write.
    */
   public void setIndex(int index) {
      if (!indexLoaded)
         loadIndex();
      if (index != this.index)
         try {
            storage.writeText(session, record, "index", Integer.toString(index));
            this.index = index;
         } catch (CryptoException e) {
         }
   }

   /**
    * Unlike setIndex, this writes even when the name is unchanged.
    */
   public void setName(String name) {
      if (!nameLoaded)
         loadName();
      try {
         storage.writeText(session, record, "name", name);
         this.name = name;
      } catch (CryptoException e) {
      }
   }

   /**
    * For example, setSize(640, 480) on a stored 640x400 rewrites both fields; if the height write
    * fails, the new width is already stored and cached.
    */
   public void setSize(int width, int height) {
      if (!widthLoaded)
         loadWidth();
      if (!heightLoaded)
         loadHeight();
      // Each cached value is updated only after its write succeeds.
      if (width != this.width || height != this.height)
         try {
            storage.writeText(session, record, "width", Integer.toString(width));
            this.width = width;
            storage.writeText(session, record, "height", Integer.toString(height));
            this.height = height;
         } catch (CryptoException e) {
         }
   }

   public int getThumbChecksum() {
      // 0 also means no data or a read error, though a real sum can be 0 too.
      if (thumbAbsent)
         return 0;
      int sum = 0;
      try {
         // Read through readDigest without the session, unlike getThumbImage.
         byte[] thumbImage = storage.readDigest(record, "thumb_image");
         // Adds the data as big-endian 32-bit words with wrap-around. For example, bytes 01 02 03
         // 04 give 0x01020304 = 16909060. The first byte is not masked, so its sign carries into
         // the word. A last word of fewer than four bytes is padded with zero bytes.
         if (thumbImage != null) {
            // Rounds the length up to a multiple of four; for example 5 bytes become 8, with three
            // zero bytes added.
            thumbImage = Arrays.copyOf(thumbImage, (thumbImage.length + 3) & ~3);
            for (int i = 0; i < thumbImage.length; i += 4)
               sum += (thumbImage[i] << 24) + ((thumbImage[i + 1] & 0xff) << 16) + ((thumbImage[i + 2] & 0xff) << 8) + (thumbImage[i + 3] & 0xff);
         }
      } catch (CryptoException e) {
      }
      return sum;
   }

   public String getThumbBase64() {
      // The text "0" stands for no thumbnail, a missing digest or a read error.
      if (thumbAbsent)
         return "0";
      try {
         byte[] thumbImage = storage.readDigest(record, "thumb_image");
         if (thumbImage == null)
            return "0";
         else
            return Base64.encode(thumbImage);
      } catch (CryptoException e) {
         return "0";
      }
   }

   public int getImageSize() {
      try {
         // A CryptoException gives 0, the same as an empty image.
         return storage.readLength(record, "image");
      } catch (CryptoException e) {
         return 0;
      }
   }

   public String getComment() {
      if (!commentLoaded)
         loadComment();
      return comment;
   }

   public void setComment(String comment) {
      if (!commentLoaded)
         loadComment();
      // Like setName, this writes even when the comment is unchanged.
      try {
         storage.writeText(session, record, "comment", comment);
         this.comment = comment;
      } catch (CryptoException e) {
      }
   }

   public long getDate() {
      if (!dateLoaded)
         loadDate();
      return date;
   }

   public void setDate(long date) {
      if (!dateLoaded)
         loadDate();
      if (date != this.date)
         try {
            storage.writeText(session, record, "date", Long.toString(date));
            this.date = date;
         } catch (CryptoException e) {
         }
   }

   public boolean isPrivate() {
      if (!privateLoaded)
         loadPrivate();
      return isPrivate;
   }

   public boolean isTrashed() {
      if (!trashedLoaded)
         loadTrashed();
      return trashed;
   }

   public void setPrivate(boolean isPrivate) {
      if (!privateLoaded)
         loadPrivate();
      // The flag is written only when it changes.
      try {
         if (isPrivate != this.isPrivate) {
            storage.writeText(session, record, "private", Boolean.toString(isPrivate));
            this.isPrivate = isPrivate;
         }
      } catch (CryptoException e) {
      }
   }

   public void setTrashed(boolean trashed) {
      if (!trashedLoaded)
         loadTrashed();
      try {
         if (this.trashed != trashed) {
            storage.writeText(session, record, "trashed", Boolean.toString(trashed));
            this.trashed = trashed;
         }
      } catch (CryptoException e) {
      }
   }

   public boolean isReadOnly() {
      return session.isReadOnly();
   }

   /**
    * Uses the default time zone; for example a date of 0 gives 1970 in UTC but 1969 in zones west
    * of UTC.
    */
   public int getYear() {
      if (!dateLoaded)
         loadDate();
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(date);
      return calendar.get(Calendar.YEAR);
   }

   /**
    * After release, loadFolder would dereference the cleared album, so getFolder is only
    * usable if the folder was loaded before.
    */
   public void release() {
      // Only the cache and the album are cleared; the record and the storage stay usable.
      cache.clear();
      album = null;
   }

   public Folder getFolder() {
      if (!folderLoaded)
         loadFolder();
      return folder;
   }

   private void loadFolder() {
      synchronized (lock) {
         if (!folderLoaded) {
            // Asks the album's factory for the folder keyed by this photo's uid, so album must
            // still be set.
            folder = album.getFactory().getFolder(getUid(), this);
            folderLoaded = true;
         }
      }
   }

   private void loadIndex() {
      synchronized (lock) {
         if (!indexLoaded) {
            index = readInt("index", 0);
            indexLoaded = true;
         }
      }
   }

   private void loadUid() {
      synchronized (lock) {
         if (!uidLoaded) {
            // Falls back to the record name, the same value initUid writes.
            uid = readString("uid", record.getName());
            uidLoaded = true;
         }
      }
   }

   private void loadName() {
      synchronized (lock) {
         if (!nameLoaded) {
            name = readString("name", "");
            nameLoaded = true;
         }
      }
   }

   private void loadComment() {
      synchronized (lock) {
         if (!commentLoaded) {
            comment = readString("comment", "");
            commentLoaded = true;
         }
      }
   }

   private void loadDate() {
      synchronized (lock) {
         if (!dateLoaded) {
            date = readLong("date", 0);
            dateLoaded = true;
         }
      }
   }

   private void loadWidth() {
      synchronized (lock) {
         if (!widthLoaded) {
            width = readInt("width", 0);
            widthLoaded = true;
         }
      }
   }

   private void loadHeight() {
      synchronized (lock) {
         if (!heightLoaded) {
            height = readInt("height", 0);
            heightLoaded = true;
         }
      }
   }

   private void loadPrivate() {
      synchronized (lock) {
         if (!privateLoaded) {
            isPrivate = readBoolean("private", false);
            privateLoaded = true;
         }
      }
   }

   private void loadTrashed() {
      synchronized (lock) {
         if (!trashedLoaded) {
            trashed = readBoolean("trashed", false);
            trashedLoaded = true;
         }
      }
   }

   public int getWidth() {
      if (!widthLoaded)
         loadWidth();
      return width;
   }

   public int getHeight() {
      if (!heightLoaded)
         loadHeight();
      return height;
   }

   public boolean hasImage() {
      return storage.isFieldValid(record, "image");
   }

   /**
    * The product is cast to int, keeping its low 32 bits. For example, checksum 10 and index 3
    * give 10 + 30 + 1 = 41. Any exception gives 0.
    */
   public long getImageStamp() {
      try {
         byte[] image = storage.readDigest(record, "screen_image");
         long checksum = Base64.checksum(image);
         return checksum + (int) (checksum * getIndex()) + 1L;
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Computed over record.getData(), read directly from the record without the session.
    */
   public long getInfoStamp() {
      return Base64.checksum(record.getData());
   }

   /**
    * Like hasImage, this asks storage.isFieldValid directly, without the session.
    */
   public boolean hasScreenImage() {
      return storage.isFieldValid(record, "screen_image");
   }

}
