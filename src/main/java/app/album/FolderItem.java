/*
 * Holds one entry's metadata as given to the constructor, together with its Folder and its
 * DatabaseInfo record. The uid is the record's name. precedes orders items first by the rank taken
 * from the folder's user data and then by order.
 */
package app.album;

import app.store.DatabaseInfo;

public class FolderItem {

   private Folder folder;
   private DatabaseInfo record;
   private String title;
   private String path;
   private String summary;
   private String kind;
   private byte[] hash;
   private int version;
   private byte[] digest;
   private String owner;
   private int order;
   private long date;
   private boolean visible;

   public FolderItem(Folder folder, DatabaseInfo record,
         String owner, String title, String summary, String kind,
         byte[] hash, int version, byte[] digest,
         String path, int order, long date, boolean visible) {
      this.folder = folder;
      this.record = record;
      this.owner = owner;
      this.title = title;
      this.summary = summary;
      this.kind = kind;
      this.hash = hash;
      this.version = version;
      this.digest = digest;
      this.path = path;
      this.order = order;
      this.date = date;
      this.visible = visible;
   }

   protected DatabaseInfo getRecord() {
      return record;
   }

   public String getUid() {
      return record.getName();
   }

   public String getPath() {
      return path;
   }

   public String getKind() {
      return kind;
   }

   public String getTitle() {
      return title;
   }

   public String getOwner() {
      return owner;
   }

   public String getSummary() {
      return summary;
   }

   public long getDate() {
      return date;
   }

   public int getOrder() {
      return order;
   }

   /**
    * Delegates to the folder, which drops this item from both its list and its uid index.
    */
   protected void remove() {
      folder.removeItem(this);
   }

   public boolean isVisible() {
      return visible;
   }

   public Folder getFolder() {
      return folder;
   }

   public boolean isFolderShared() {
      return folder.isShared();
   }

   /**
    * An Album folder ranks -1, so its items sort before others. A Photo folder ranks by the
    * photo's index, and anything else ranks 0. For example, an item in an album folder precedes
    * one in a folder of a photo with index 2.
    */
   protected int getRank() {
      Object userData = folder.getUserData();
      if (userData == null)
         return 0;
      if (userData instanceof Album)
         return -1;
      if (userData instanceof Photo)
         return ((Photo) userData).getIndex();
      return 0;
   }

   /**
    * Equal ranks fall back to order using <=, so for two items with equal rank and order both
    * a.precedes(b) and b.precedes(a) are true.
    */
   public boolean precedes(FolderItem item) {
      if (this.getRank() < item.getRank())
         return true;
      if (this.getRank() == item.getRank())
         return this.getOrder() <= item.getOrder();
      return false;
   }

}
