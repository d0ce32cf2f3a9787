/*
 * Uploads an album's photos to an FTP server in the order they become ready, then uploads a
 * transfer.xml that lists every file with its size. upload() runs on the caller's thread. It
 * starts an UploadQueue thread that prepares the photos, gives each photo a unique sanitized file
 * name, and sends photos taken from the queue until the queue returns null. While it runs, other
 * threads can poll the progress getters, getCurrentPhoto and getState, or call cancel(), which
 * upload() notices only between photos. setAlbum must be called before upload().
 */
package app.sync.session;

import java.util.Enumeration;
import java.util.Hashtable;

import app.client.photos.model.Photo;
import app.client.photos.sync.album.Album;
import app.client.photos.sync.album.AlbumPhoto;
import app.client.photos.sync.album.PhotoGroup;
import app.client.photos.sync.service.LoginResult;
import app.util.FileIO;
import app.client.util.ftp.FtpClient;

/**
 * FTP upload session. Uses an UploadQueue to wait for photos to become
 * ready and uploads each one as soon as it is, so the upload can start
 * before all photos are ready. Finishes by uploading transfer.xml.
 */

public class FtpUploadSession implements LoginResult {

   private String login, password, host, remotePath, sessionId;
   private Album album;
   private UploadQueue queue;
   private int port;
   private FtpClient ftpClient;
   /**
    * Starts at 1, and upload() sets it to the album size plus one, so getPercentDone never divides
    * by zero, even for an empty album.
    */
   private long totalBytes = 1;
   private Photo currentPhoto;
   public static final int STATE_RUNNING = 1;
   public static final int STATE_DONE = 2;
   /**
    * 0 before upload, STATE_RUNNING during it, STATE_DONE on success, 3 after a failed upload or
    * an exception, and 4 once cancel() has been called.
    */
   private int state = 0;

   public FtpUploadSession(String sessionId, int port, String host, String remotePath, String login, String password) {
      this.sessionId = sessionId;
      this.port = port;
      this.host = host;
      this.remotePath = remotePath;
      this.login = login;
      this.password = password;
   }

   public String getSessionKey() {
      return sessionId;
   }

   public void setAlbum(Album album) {
      this.album = album;
   }

   public double getPercentDone() {
      if (ftpClient != null) {
         // Progress of the whole session: bytes the FTP client reports as uploaded against
         // totalBytes. For example, 500 bytes of a 999-byte album gives 500*100/1000 = 50.0.
         return (double)ftpClient.getBytesUploaded() * 100 / totalBytes;
      } else {
         return 0;
      }
   }

   public double getUploadPercent() {
      if (ftpClient != null) {
         return ftpClient.getFilePercent();
      } else {
         return 0;
      }
   }

   /**
    * Returns 2 when no album is set, 1 when cancelled or failed, and 0 after all photos and
    * transfer.xml have been uploaded.
    */
   public int upload() {
      if (album == null) {
         return 2;
      }

      try {
         state = STATE_RUNNING;
         queue = new UploadQueue(album);
         queue.start();
         ftpClient = new FtpClient(host, port, remotePath, login, password);
         // Names are assigned before the loop, so every photo has its file name before any upload
         // starts and before transfer.xml lists them.
         assignFileNames();
         totalBytes = album.getTotalSize() + 1;
         int uploaded = 0;
         AlbumPhoto photoToUpload;
         boolean uploadSuccessfull;
         byte[] buffer;
         do {
            // 4: cancelled
            if (state == 4) {
               if (ftpClient != null) {
                  ftpClient.close();
               }
               queue.cancel();
               return 1;
            }
            // takeNext blocks until a photo is ready. It returns null only when nothing is left or
            // the queue was cancelled, and that null ends the loop.
            photoToUpload = queue.takeNext();
            if (photoToUpload != null) {
               currentPhoto = photoToUpload.getPhoto();
               buffer = FileIO.readFile(photoToUpload.getPhoto().getImagePath());
               // The real byte count is stored here because TransferXmlBuilder later writes it as
               // the photo's size attribute.
               photoToUpload.setFileSize(buffer.length);
               uploadSuccessfull = ftpClient.upload(buffer, photoToUpload.getFileName() + ".jpg");
               // Each photo gets at most three attempts, one second apart. After the third failure
               // the session is marked failed and the queue thread is told to stop.
               if (!uploadSuccessfull) {
                  try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                  uploadSuccessfull = ftpClient.upload(buffer, photoToUpload.getFileName() + ".jpg");
               }
               if (!uploadSuccessfull) {
                  try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                  uploadSuccessfull = ftpClient.upload(buffer, photoToUpload.getFileName() + ".jpg");
               }
               if (!uploadSuccessfull) {
                  state = 3;
                  ftpClient.close();
                  queue.cancel();
                  return 1;
               }
               uploaded++;
            }
         } while (photoToUpload != null);

         // Cleared so that pollers see no current photo while transfer.xml is being sent.
         currentPhoto = null;

         // The manifest is built only after the loop because it needs the size that setFileSize
         // recorded for every uploaded photo.
         buffer = new TransferXmlBuilder(album, sessionId).buildXml();
         // transfer.xml gets two attempts, and the client is closed either way before the result
         // is checked.
         uploadSuccessfull = ftpClient.upload(buffer, "transfer.xml");
         if (!uploadSuccessfull) {
            try {Thread.sleep(1000);} catch (InterruptedException ex) {}
            uploadSuccessfull = ftpClient.upload(buffer, "transfer.xml");
         }
         ftpClient.close();

         if (!uploadSuccessfull) {
            state = 3;
            return 1;
         }
      } catch (Throwable t) {
         // Any exception, such as an unreadable image file, marks the session failed. The null
         // checks cover failures that happen before the client or queue exists.
         state = 3;
         if (ftpClient != null) {
            ftpClient.close();
         }
         if (queue != null) {
            queue.cancel();
         }
         return 1;
      }
      state = STATE_DONE;
      return 0;
   }

   /**
    * Walks the photos in group order and names each one after at most its first 24 characters,
    * with non-alphanumerics turned into underscores. On a case-insensitive clash it appends _2, _3
    * and so on, so Beach, beach and BEACH become Beach, beach_2 and BEACH_3. The suffix is added
    * after truncation, so such names can run past 24 characters.
    */
   private void assignFileNames() {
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
    * Keeps ASCII letters and digits and replaces every other char, including spaces, dots and
    * accented letters, with an underscore. The length stays the same.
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
      return sessionId;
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
    * Returns 1 before upload() has created the queue; after that it returns the queue's own
    * percentage.
    */
   public double getQueueProgress() {
      if (queue != null) {
         return queue.getProgress();
      }
      return 1;
   }
}
