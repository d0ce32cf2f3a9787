/*
 * Releases an album's photos for upload as they become ready. run(), on its own thread, sorts the
 * photos into ready and pending lists, starts preparing the pending ones, then polls them every
 * second, moving each ready photo across and waking a waiting consumer. takeNext() blocks the
 * uploader until the listing is done and a photo is ready. It returns null once nothing is pending
 * or cancel() was called. readyPhotos also serves as the monitor for these hand-offs.
 */
package app.sync.session;

import java.util.Enumeration;
import java.util.Vector;

import app.client.photos.sync.album.Album;
import app.client.photos.sync.album.AlbumPhoto;
import app.client.photos.sync.album.PhotoGroup;

/**
 * Thread that waits for all photos to be ready. Use takeNext() to take
 * the ready photos from the queue.
 */
public class UploadQueue extends Thread {

   private Album album;
   private Vector pendingPhotos, readyPhotos;
   /**
    * volatile so that the polling loop and getProgress see changes made on other threads.
    */
   private volatile boolean listed = false, cancelled = false;
   private long totalBytes, doneBytes;

   public UploadQueue(Album album) {
        this.album = album;
        pendingPhotos= new Vector();
        readyPhotos = new Vector();
   }

   public void run() {

      totalBytes = 0;
      doneBytes = 0;

      Enumeration photoGroups = album.getGroups();
      while(photoGroups.hasMoreElements()) {
         PhotoGroup photoGroup = (PhotoGroup)photoGroups.nextElement();
         Enumeration photos = photoGroup.getPhotos();
         while(photos.hasMoreElements()) {
            AlbumPhoto photo = (AlbumPhoto)photos.nextElement();
            totalBytes += photo.getPhoto().getSize();
            if (photo.getPhoto().isReady()) {
               doneBytes += photo.getPhoto().getSize();
               readyPhotos.addElement(photo);
            } else {
               pendingPhotos.addElement(photo);
               photo.getPhoto().prepare();
            }
         }
      }

      // Wakes a takeNext call that is waiting for the first listing to finish.
      synchronized(readyPhotos) {
         listed = true;
         readyPhotos.notify();
      }

      while(pendingPhotos.size() > 0 && !cancelled) {
         for (int i=0; i<pendingPhotos.size(); i++) {
            AlbumPhoto pendingPhoto = (AlbumPhoto)pendingPhotos.elementAt(i);
            if (pendingPhoto.getPhoto().isReady()) {
               synchronized(readyPhotos) {
                  pendingPhotos.removeElementAt(i);
                  readyPhotos.addElement(pendingPhoto);
                  doneBytes += pendingPhoto.getPhoto().getSize();
                  readyPhotos.notify();
               }
            }
         }
         try { Thread.sleep(1000); } catch (InterruptedException ex) {}
      }
   }

   public AlbumPhoto takeNext() {
      synchronized(readyPhotos) {
         while (!listed && !cancelled) {
            try { readyPhotos.wait(); } catch (InterruptedException ex) {}
         }
         // A null result means either that every photo was taken or that the queue was cancelled;
         // callers can't tell which from the result.
         while (readyPhotos.size() == 0 && pendingPhotos.size() > 0 && !cancelled) {
            try { readyPhotos.wait(); } catch (InterruptedException ex) {}
         }
         if (readyPhotos.size() > 0) {
            AlbumPhoto nextPhoto = (AlbumPhoto)readyPhotos.elementAt(0);
            readyPhotos.removeElementAt(0);
            return nextPhoto;
         }
         return null;
      }
   }

   /**
    * Reports 100 before the listing is done and once nothing is pending. Otherwise it gives ready
    * bytes over total bytes, so 300 of 1200 bytes gives 25.0.
    */
   public double getProgress() {
      if (!listed) {
         return 100;
      }
      if (pendingPhotos.size() == 0) {
         return 100;
      }
      return (double)doneBytes * 100 / Math.max(totalBytes, 1);
   }

   public void cancel() {
      // Setting the flag under the lock and notifying releases a takeNext that is blocked waiting.
      synchronized(readyPhotos) {
         this.cancelled = true;
         readyPhotos.notify();
      }
   }
}
