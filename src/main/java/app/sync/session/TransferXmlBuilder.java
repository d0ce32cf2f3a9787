/*
 * Builds the transfer.xml manifest that the FTP session uploads last. The manifest has a transfer
 * root carrying the session id and one photo element per album photo, in group order, giving its
 * file name plus .jpg and its recorded size.
 */
package app.sync.session;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import app.client.photos.sync.album.Album;
import app.client.photos.sync.album.AlbumPhoto;
import app.client.photos.sync.album.PhotoGroup;

public class TransferXmlBuilder {

   private Album album;
   private String sessionId;

   public TransferXmlBuilder(Album album, String sessionId) {
        this.album = album;
        this.sessionId = sessionId;
   }

   /**
    * The session id and file names are written as they are, without escaping. File names contain
    * only letters, digits and underscores once the sessions have sanitized them.
    */
   protected byte[] buildXml() throws Exception {

      ByteArrayOutputStream encodedData = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(encodedData);
      writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      writer.println();
      writer.println("<transfer session_id=\"" + sessionId + "\">");
      Enumeration groups = album.getGroups();
      while(groups.hasMoreElements()) {
         PhotoGroup group = (PhotoGroup)groups.nextElement();
         Enumeration photos = group.getPhotos();
         while(photos.hasMoreElements()) {
            AlbumPhoto photo = (AlbumPhoto)photos.nextElement();
            String photoName = photo.getFileName();
            writer.println("  <photo file=\"" + photoName + ".jpg" + "\" size=\"" + photo.getFileSize() + "\"/>");
         }
      }
      writer.println();
      writer.println("</transfer>");
      // Flushing before toByteArray makes sure the buffered text has reached the byte stream.
      writer.flush();
      writer.close();
      encodedData.close();

      return encodedData.toByteArray();
   }
}
