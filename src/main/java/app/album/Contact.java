/*
 * Wraps one contact record of a RecordDatabase and caches its fields, using defaults wherever a
 * value is missing or unreadable. Each setter writes its field first and updates the cached value
 * only when that write succeeds, and failures are silent. ContactList calls reloadField when a
 * field changes in storage. update accepts a peer's signed profile only when the revision is
 * newer, the user id and public key match, and CacheKeys.verify accepts the signature; the first
 * non-empty key a contact receives is kept.
 */
package app.album;

import app.store.CryptoException;
import app.store.DatabaseInfo;
import app.store.RecordDatabase;
import app.store.Transformer;
import app.util.Base64;
import app.util.Bytes;
import app.util.crypto.CryptoSettings;

public class Contact {

   private RecordDatabase storage;
   private Transformer session;
   private DatabaseInfo info;

   /**
    * Fields start as empty values so that getLookupKey, update and the length and equals checks
    * work before any data is loaded.
    */
   private String userId = "";
   private String firstName = "";
   private String lastName = "";
   private String email = "";
   private byte[] publicKey = new byte[0];
   private int revision = 0;
   private byte[] signature = new byte[0];
   private boolean sharingSelected = false;

   private CryptoSettings publicKeyHandle;

   public Contact(RecordDatabase storage, Transformer session, DatabaseInfo info) {
      this.storage = storage;
      this.session = session;
      this.info = info;
      this.load();
   }

   /**
    * Joins the user id and the Base64 public key with no separator; for example "u1" and the key
    * text "QUJD" give "u1QUJD". The result is empty only when both parts are empty.
    */
   protected String getLookupKey() {
      return new StringBuffer().append(userId).append(Base64.encode(publicKey)).toString();
   }

   /**
    * A null value and a CryptoException both give defaultValue.
    */
   private String readString(String field, String defaultValue) {
      try {
         String result = storage.readText(session, info, field);
         if (result == null)
            result = defaultValue;
         return result;
      } catch (CryptoException e) {
         return defaultValue;
      }
   }

   /**
    * Unparseable text such as "x1" gives defaultValue, and so does a read error.
    */
   private int readInt(String field, int defaultValue) {
      try {
         String result = storage.readText(session, info, field);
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

   public void load() {
      userId = readString("user_id", "");
      firstName = readString("first_name", "");
      lastName = readString("last_name", "");
      email = readString("email", "");
      publicKey = Base64.decode(readString("public_key", ""));
      revision = readInt("revision", -1);
      signature = Base64.decode(readString("signature", ""));
      // The default "true" makes a contact selected unless the field holds other text, for example
      // "false".
      sharingSelected = "true".equals(readString("sharing_selected", "true"));
   }

   public String getEmail() {
      return email;
   }

   public String getFirstName() {
      return firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public String getUserId() {
      return userId;
   }

   public byte[] getPublicKey() {
      return publicKey;
   }

   public void setUserId(String value) {
      try {
         storage.writeText(session, info, "user_id", value);
         this.userId = value;
      } catch (CryptoException e) {
      }
   }

   public void setEmail(String value) {
      try {
         storage.writeText(session, info, "email", value);
         this.email = value;
      } catch (CryptoException e) {
      }
   }

   public void setFirstName(String value) {
      try {
         storage.writeText(session, info, "first_name", value);
         this.firstName = value;
      } catch (CryptoException e) {
      }
   }

   public void setLastName(String value) {
      try {
         storage.writeText(session, info, "last_name", value);
         this.lastName = value;
      } catch (CryptoException e) {
      }
   }

   private void setPublicKey(byte[] value) {
      try {
         storage.writeText(session, info, "public_key", Base64.encode(value));
         this.publicKey = value;
      } catch (CryptoException e) {
      }
   }

   private void setRevision(int value) {
      try {
         storage.writeText(session, info, "revision", Integer.toString(value));
         this.revision = value;
      } catch (CryptoException e) {
      }
   }

   private void setSignature(byte[] value) {
      try {
         storage.writeText(session, info, "signature", Base64.encode(value));
         this.signature = value;
      } catch (CryptoException e) {
      }
   }

   /**
    * Rereads only the named field; unknown names do nothing. A missing revision here parses "" and
    * fails, so the old revision is kept, whereas load would set -1.
    */
   protected void reloadField(String field) {
      if ("user_id".equals(field))
         userId = readString("user_id", "");
      else if ("first_name".equals(field))
         firstName = readString("first_name", "");
      else if ("last_name".equals(field))
         lastName = readString("last_name", "");
      else if ("email".equals(field))
         email = readString("email", "");
      else if ("public_key".equals(field))
         publicKey = Base64.decode(readString("public_key", ""));
      else if ("signature".equals(field))
         signature = Base64.decode(readString("signature", ""));
      else if ("revision".equals(field))
         try {
            revision = Integer.parseInt(readString("revision", ""));
         } catch (Throwable e) {
         }
      else if ("sharing_selected".equals(field))
         sharingSelected = "true".equals(readString("sharing_selected", "true"));
   }

   /**
    * Nothing changes unless updateRevision is strictly greater than the cached revision; for
    * example a stored 5 ignores updates with revision 5 or lower.
    */
   public void update(String updateUserId, byte[] updatePublicKey, String updateFirstName, String updateLastName, String updateEmail,
         int updateRevision, byte[] updateSignature) {
      if (updateRevision > revision) {
         // A contact known only by email takes on the update's user id when the emails match. If
         // that write fails, userId stays empty and the id check below fails.
         if (userId.length() == 0 && email.equals(updateEmail))
            setUserId(updateUserId);
         if (userId.equals(updateUserId)) {
            // Only an empty key is filled in. A contact that already holds a different key fails
            // Bytes.equal below, and such updates are ignored.
            if (publicKey.length == 0 && updatePublicKey.length > 0) {
               setPublicKey(updatePublicKey);
            }
            if (Bytes.equal(publicKey, updatePublicKey)) {
               // This is null when the public key cannot be turned into a CryptoSettings.
               CryptoSettings keyHandle = getPublicKeyHandle();
               // the update is accepted only with a usable key handle and a valid signature
               if (keyHandle != null && CacheKeys.verify(updateUserId, updateFirstName, updateLastName, updateEmail, updatePublicKey, updateRevision, keyHandle, updateSignature)) {
                  // Only names that differ are rewritten, but the revision and signature are
                  // stored after every verified update.
                  if (!firstName.equals(updateFirstName))
                     setFirstName(updateFirstName);
                  if (!lastName.equals(updateLastName))
                     setLastName(updateLastName);
                  if (!email.equals(updateEmail))
                     setEmail(updateEmail);
                  setRevision(updateRevision);
                  setSignature(updateSignature);
               }
            }
         }
      }
   }

   /**
    * The handle is built lazily and cached. A constructor failure leaves it null, so the next call
    * tries again; an empty key never builds one.
    */
   private synchronized CryptoSettings getPublicKeyHandle() {
      if (publicKeyHandle == null && publicKey.length > 0)
         try {
            publicKeyHandle = new CryptoSettings(publicKey);
         } catch (Exception e) {
         }
      return publicKeyHandle;
   }

   public boolean hasPublicKey() {
      return publicKey.length > 0;
   }

   public boolean isSharingSelected() {
      return sharingSelected;
   }

   /**
    * Stored as "true" or "false", which load and reloadField read back.
    */
   protected void setSharingSelected(boolean value) {
      try {
         storage.writeText(session, info, "sharing_selected", Boolean.toString(value));
         this.sharingSelected = value;
      } catch (CryptoException e) {
      }
   }

   /**
    * Removes only the stored record. ContactList drops the object from its indexes only when it
    * receives a RECORD_DELETED event.
    */
   public void delete() {
      try {
         storage.deleteRecord(session, info);
      } catch (CryptoException e) {
      }
   }

}
