/*
 * Uploads an album's photos to an HTTP endpoint, one request per photo, each carrying the photo,
 * its thumbnail, the directory id and a running photo index. upload() runs on the caller's thread.
 * It starts an UploadQueue thread that prepares the photos, assigns file names, and posts each
 * photo the queue releases until takeNext returns null. Progress getters and cancel() are meant
 * for other threads, and a cancel takes effect only between photos. A request counts as accepted
 * only when the response root carries status 0.
 */
package app.sync.session;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.client.photos.model.Photo;
import app.client.photos.sync.album.Album;
import app.client.photos.sync.album.AlbumPhoto;
import app.client.photos.sync.album.PhotoGroup;
import app.client.photos.sync.service.LoginResult;
import app.util.FileIO;
import app.client.util.http.HttpRequest;

/**
 * HTTP upload session. Uses an UploadQueue to wait for photos to become
 * ready and uploads each one as soon as it is, so the upload can start
 * before all photos are ready.
 */

public class HttpUploadSession implements LoginResult {

   private String dirId, uploadUrl;
   private Album album;
   private UploadQueue queue;
   private HttpRequest request;
   /**
    * Set to the album size plus one once upload() starts, so the overall percentage never divides
    * by zero.
    */
   private long totalBytes = 1;
   private Photo currentPhoto;
   /**
    * 0 before upload, 1 while running, 2 on success, 3 after a failure or an exception, and 4
    * after cancel().
    */
   private int state = 0;
   /**
    * Bytes of photos whose requests have finished. A photo's size is added only when the next
    * photo's request is prepared.
    */
   private long bytesSent;
   /**
    * Size of the photo in the latest request. It is kept at 1 or more so that getUploadPercent
    * never divides by zero.
    */
   private int lastPhotoSize = 1;
   private long startTime = 0;

   public HttpUploadSession(String dirId, String uploadUrl) {
      this.dirId = dirId;
      this.uploadUrl = uploadUrl;
   }

   public String getSessionKey() {
      return dirId;
   }

   public void setAlbum(Album album) {
      this.album = album;
   }

   public double getPercentDone() {
      if (request != null) {
         int sent = 0;
         if (request != null) {
            sent = request.getBytesSent();
         }
         // Finished bytes plus the bytes the current request has sent, clamped to 0..100. For
         // example, 3000 done plus 1000 in flight of a 7999-byte album gives 4000*100/8000 = 50.0.
         return Math.max(0.0, Math.min(100.0, (bytesSent + sent) * 100.0 / totalBytes));
      } else {
         return 0;
      }
   }

   public double getUploadPercent() {
      if (request != null) {
         // Progress of the current request alone, measured against the photo size and clamped to
         // 0..100.
         return Math.max(0.0, Math.min(100.0, request.getBytesSent() * 100.0 / lastPhotoSize));
      } else {
         return 0;
      }
   }

   /**
    * Returns 2 when no album is set, 1 when cancelled or failed, and 0 after every photo has been
    * accepted.
    */
   public int upload() {
      if (album == null) {
         return 2;
      }

      try {
         state = 1;
         queue = new UploadQueue(album);
         queue.start();
         // File names are assigned to the album photos, although each request sends only the
         // directory id and the index.
         indexNames();
         totalBytes = album.getTotalSize() + 1;
         int index = 0;
         boolean uploadSuccessfull;
         AlbumPhoto photoToUpload = null;
         // Start time for the average-speed estimate that is handed to each request.
         startTime = System.currentTimeMillis();
         do {
            // 4: cancelled
            if (state == 4) {
               queue.cancel();
               return 1;
            }
            photoToUpload = queue.takeNext();
            if (photoToUpload != null) {
               currentPhoto = photoToUpload.getPhoto();
               byte[] photoData = FileIO.readFile(photoToUpload.getPhoto().getImagePath());
               byte[] thumbnailData = FileIO.readFile(photoToUpload.getPhoto().getThumbnailPath());
               photoToUpload.setFileSize(photoData.length);
               Hashtable parameters = new Hashtable();
               parameters.put("dir_id", dirId);
               // The index rises only after a successful upload, so photos are numbered 0, 1, 2
               // and so on in upload order.
               parameters.put("photo_index", Integer.toString(index));
               Hashtable files = new Hashtable();
               files.put("photo", photoData);
               files.put("thumbnail", thumbnailData);
               // The previous photo's size is added only once a request exists. The first photo
               // therefore adds nothing, and the last photo's size is never added to bytesSent.
               if (request != null) {
                  bytesSent += lastPhotoSize;
               }
               lastPhotoSize = Math.max(1, photoData.length);
               // average speed so far in bytes per second, with a default before any data is sent
               int cps = (int)(bytesSent / (1 + (System.currentTimeMillis() - startTime) / 1000));
               // With 60000 bytes sent after 3.5 seconds, cps = 60000 / (1 + 3) = 15000. Before
               // anything is sent it is 0 and falls back to 20000. The +1 keeps the first second
               // from dividing by zero.
               if (cps == 0) {
                  cps = 20000;
               }
               request = new HttpRequest(uploadUrl, parameters, files);
               request.setSpeed(cps);
               // The same request is executed at most three times, one second apart. Failing all
               // three marks the session failed and stops the queue thread.
               uploadSuccessfull = isOkResponse(request.execute());
               if (!uploadSuccessfull) {
                  try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                  uploadSuccessfull = isOkResponse(request.execute());
               }
               if (!uploadSuccessfull) {
                  try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                  uploadSuccessfull = isOkResponse(request.execute());
               }
               if (!uploadSuccessfull) {
                  state = 3;
                  queue.cancel();
                  return 1;
               }
               index++;
            }
         } while (photoToUpload != null);

         currentPhoto = null;
      } catch (Throwable t) {
         // Any exception, such as an unreadable photo or thumbnail file, ends the session as
         // failed and stops the queue.
         state = 3;
         if (queue != null) {
            queue.cancel();
         }
         return 1;
      }
      state = 2;
      return 0;
   }

   /**
    * Accepts only a document whose root element has a status attribute of exactly "0". A missing
    * response or any other status counts as a failure.
    */
   private boolean isOkResponse(Document response) {
      if (response == null) {
         return false;
      }
      Element root = response.getDocumentElement();
      String statusCode = root.getAttribute("status");
      if (statusCode == null) {
         return false;
      }
      return "0".equals(statusCode);
   }

   /**
    * Same naming as the FTP session: names are cut to 24 chars, non-alphanumerics become
    * underscores, and case-insensitive clashes get _2, _3 and so on. For example, "IMG 1" and
    * "img_1" become IMG_1 and img_1_2.
    */
   private void indexNames() {
      Hashtable uniqueNames = new Hashtable();
      Enumeration groups = album.getGroups();
      while(groups.hasMoreElements()) {
         PhotoGroup group = (PhotoGroup)groups.nextElement();
         Enumeration photos = group.getPhotos();
         while(photos.hasMoreElements()) {
            AlbumPhoto photo = (AlbumPhoto)photos.nextElement();
            String name = photo.getPhoto().getName();
            if (name.length() > 24) {
               name = name.substring(0, 24);
            }
            name = sanitizeName(name);
            if (uniqueNames.containsKey(name.toLowerCase())) {
               int number = 2;
               while (uniqueNames.containsKey((name + "_" + number).toLowerCase())) {
                  number++;
               }
               name = name + "_" + number;
            }
            uniqueNames.put(name.toLowerCase(), name.toLowerCase());
            photo.setFileName(name);
         }
      }
   }

   /**
    * Replaces every char that is not an ASCII letter or digit with an underscore, keeping the
    * length.
    */
   private String sanitizeName(String name) {
      char[] data = new char[name.length()];
      name.getChars(0, name.length(), data, 0);
      for (int i=0; i<data.length; i++) {
         if (('0' <= data[i] && data[i] <= '9') || ('a' <= data[i] && data[i] <= 'z') || ('A' <= data[i] && data[i] <= 'Z')) {
         } else {
            data[i] = '_';
         }
      }
      return new String(data);
   }

   public Photo getCurrentPhoto() {
      return currentPhoto;
   }

   public boolean isResumable() {
      return true;
   }

   public String getSessionId() {
      return dirId;
   }

   public boolean isCancellable() {
      return true;
   }

   public int getState() {
      return state;
   }

   public void cancel() {
      state = 4;
   }

   /**
    * Returns 1 before upload() has created the queue; after that it returns the queue's
    * percentage.
    */
   public double getQueueProgress() {
      if (queue != null) {
         return queue.getProgress();
      }
      return 1;
   }
}
