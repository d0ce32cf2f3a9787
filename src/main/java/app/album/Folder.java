/*
 * An ordered list of FolderItem objects with lookup by uid, owned by an AccessEntry parent.
 * addItem keeps the list sorted by order and then by date, and getItems enumerates in that order.
 * userData is an object attached by the caller, which FolderItem.getRank inspects.
 */
package app.album;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Folder {

   private AccessEntry parent;
   private String name;
   private boolean shared;
   private Vector items;
   private Hashtable itemsByUid;
   private Object userData;

   public Folder(AccessEntry parent, String name, boolean shared) {
      this.parent = parent;
      this.name = name;
      this.shared = shared;
      items = new Vector();
      itemsByUid = new Hashtable();
   }

   public void addItem(FolderItem item) {
      insertSorted(item);
      itemsByUid.put(item.getUid(), item);
   }

   /**
    * Sorts ascending by getOrder and then by getDate. A new item goes after existing items with
    * the same order and date. For example, with orders 1 and 3 a new item of order 2 lands at
    * index 1. Each element is read under the Vector's lock with the size checked again, so a
    * concurrent removal gives null and that position is skipped.
    */
   private void insertSorted(FolderItem item) {
      for (int i = 0; i < items.size(); i++) {
         FolderItem item2 = null;
         synchronized (items) {
            if (i < items.size())
               item2 = (FolderItem) items.elementAt(i);
         }
         if (item2 != null) {
            if (item2.getOrder() > item.getOrder()) {
               items.insertElementAt(item, i);
               return;
            }
            if (item2.getOrder() == item.getOrder()) {
               if (item2.getDate() > item.getDate()) {
                  items.insertElementAt(item, i);
                  return;
               }
            }
         }
      }
      items.addElement(item);
   }

   /**
    * The instanceof test is false only for null. Removal updates both the uid index and the
    * ordered list.
    */
   protected void removeItem(FolderItem item) {
      if (item instanceof FolderItem) {
         String uid = item.getUid();
         itemsByUid.remove(uid);
         items.removeElement(item);
      }
   }

   public Enumeration getItems() {
      return items.elements();
   }

   public boolean isShared() {
      return shared;
   }

   /**
    * The root album comes from the parent's getOwner.
    */
   public Album getRoot() {
      return parent.getOwner();
   }

   protected void setUserData(Object data) {
      userData = data;
   }

   protected Object getUserData() {
      return userData;
   }

}
