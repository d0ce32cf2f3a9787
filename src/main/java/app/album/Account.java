/*
 * Holds the local user's profile and signing identity, kept in the record named "user" of the
 * given RecordDatabase and read and written through the Transformer session. The constructor finds
 * that record and calls load. load reads every field, gives each missing webspace id a new value
 * from RandomIds.generate(24), and creates and stores a signing key pair when no key is stored.
 * updateProfile writes new names, raises the revision, re-signs the profile with CacheKeys.sign
 * and then asks the AlbumManager owner to release its albums. Storage errors are mostly swallowed,
 * so fields fall back to empty strings, 0 or the given defaults.
 */
package app.album;

import app.store.CryptoException;
import app.store.DatabaseInfo;
import app.store.RecordDatabase;
import app.store.Transformer;
import app.util.Base64;
import app.util.RandomIds;
import app.util.crypto.SigningKeyPair;
import app.util.crypto.PrivateSigningKey;

public class Account {

   private AlbumManager owner;
   private RecordDatabase storage;
   private Transformer session;
   private DatabaseInfo record;

   private String firstName;
   private String lastName;
   private String email;

   private String userId;
   private String webspaceId;
   private String webspacePrivateId;

   private byte[] privateKey;
   private byte[] publicKey;
   private int revision;
   private byte[] signature;

   private PrivateSigningKey privateKeyHandle;
   private long creationDate;

   public Account(AlbumManager owner, RecordDatabase folder, Transformer session) {
      this.owner = owner;
      this.storage = folder;
      this.session = session;
      // The record found here is used by every read and write helper, so it must be set before
      // load runs.
      this.record = folder.findRecord(session, "user");
      load();
   }

   /**
    * Both a CryptoException and a missing field give "", so this helper never returns null.
    */
   private String readString(String field) {
      String result = null;
      try {
         result = storage.readText(session, record, field);
      } catch (CryptoException e) {
      }
      if (result == null)
         result = "";
      return result;
   }

   /**
    * Any Throwable, including a NumberFormatException, gives 0; for example a stored "abc" reads
    * as 0, and so does a missing field.
    */
   private int readInt(String field) {
      String text = null;
      try {
         text = storage.readText(session, record, field);
         if (text == null)
            return 0;
         else
            return Integer.parseInt(text);
      } catch (Throwable e) {
         return 0;
      }
   }

   /**
    * A missing or unparseable value gives defaultValue; for example "12x" with default 0 gives 0.
    */
   private long readLong(String field, long defaultValue) {
      String text = null;
      try {
         text = storage.readText(session, record, field);
         if (text == null)
            return defaultValue;
         else
            return Long.parseLong(text);
      } catch (Throwable e) {
         return defaultValue;
      }
   }

   /**
    * Only the exact text "true" gives true, so "TRUE" or "yes" read as false.
    */
   private boolean readBoolean(String field, boolean defaultValue) {
      String text = null;
      try {
         text = storage.readText(session, record, field);
         if (text == null)
            return defaultValue;
         else
            return "true".equals(text);
      } catch (Throwable e) {
         return defaultValue;
      }
   }

   private void writeString(String field, String value) {
      try {
         storage.writeText(session, record, field, value);
      } catch (Exception e) {
      }
   }

   public void load() {
      userId = readString("user_id");
      firstName = readString("first_name");
      lastName = readString("last_name");
      email = readString("email");
      webspaceId = readString("webspace_id");
      webspacePrivateId = readString("webspace_private_id");
      // A stored key that cannot be read stays empty here but is not replaced below.
      boolean keyUnreadable = false;
      try {
         // The key is read with storage.readText directly instead of readString, so that a
         // CryptoException can be told apart from an absent field.
         privateKey = Base64.decode(storage.readText(session, record, "user_private_key"));
      } catch (CryptoException e) {
         privateKey = new byte[0];
         keyUnreadable = true;
      }
      // The public key and signature go through readString, so a read failure decodes "" instead
      // of throwing.
      publicKey = Base64.decode(readString("user_public_key"));
      revision = readInt("user_revision");
      signature = Base64.decode(readString("user_signature"));
      creationDate = readLong("creation_date", 0);
      // The new id is written back so that later loads reuse it; if that write fails, the id lasts
      // only for this instance.
      if (webspaceId == null || webspaceId.length() == 0) {
         webspaceId = RandomIds.generate(24);
         try {
            storage.writeText(session, record, "webspace_id", webspaceId);
         } catch (Exception e) {
         }
      }
      if (webspacePrivateId == null || webspacePrivateId.length() == 0) {
         webspacePrivateId = RandomIds.generate(24);
         try {
            storage.writeText(session, record, "webspace_private_id", webspacePrivateId);
         } catch (Exception e) {
         }
      }
      // A new key pair is made only when no key was stored; keyUnreadable keeps a stored key that
      // could not be decrypted from being replaced.
      if (privateKey.length == 0 && !keyUnreadable) {
         SigningKeyPair keys = new SigningKeyPair();
         this.privateKey = keys.getPrivate().getEncoded();
         this.publicKey = keys.getPublic().toBytes();
         this.signature = CacheKeys.sign(userId, firstName, lastName, email, publicKey, revision, keys.getPrivate());
         try {
            storage.writeText(session, record, "user_private_key", Base64.encode(privateKey));
            storage.writeText(session, record, "user_public_key", Base64.encode(publicKey));
            storage.writeText(session, record, "user_revision", "0");
            storage.writeText(session, record, "user_signature", Base64.encode(signature));
         } catch (Exception ex) {
            // The first failing write skips the remaining writes; the new keys still stay in
            // memory for this instance.
            ex.printStackTrace();
         }
      }
   }

   public String getFirstName() {
      return firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public String getEmail() {
      return email;
   }

   /**
    * Steps run in order, and the first CryptoException ends the method and skips the rest,
    * including releaseAlbums. The cached names change only after all three name writes have
    * succeeded.
    */
   public void updateProfile(String newFirstName, String newLastName, String newEmail) {
      try {
         storage.writeText(session, record, "first_name", newFirstName);
         storage.writeText(session, record, "last_name", newLastName);
         storage.writeText(session, record, "email", newEmail);
         this.firstName = newFirstName;
         this.lastName = newLastName;
         this.email = newEmail;
         revision++;
         storage.writeText(session, record, "user_revision", Integer.toString(revision));
         signature = CacheKeys.sign(userId, firstName, lastName, email, publicKey, revision, getPrivateKeyHandle());
         storage.writeText(session, record, "user_signature", Base64.encode(signature));
         owner.releaseAlbums();
      } catch (CryptoException e) {
      }
   }

   public String getUserId() {
      return userId;
   }

   public String getWebspaceId() {
      return webspaceId;
   }

   public String getWebspacePrivateId() {
      return webspacePrivateId;
   }

   public byte[] getPrivateKey() {
      return privateKey;
   }

   public byte[] getPublicKey() {
      return publicKey;
   }

   public int getRevision() {
      return revision;
   }

   public byte[] getSignature() {
      return signature;
   }

   /**
    * The handle is built once from privateKey and then cached. Being synchronized, concurrent
    * callers share one instance. A later load does not clear the cached handle.
    */
   public synchronized PrivateSigningKey getPrivateKeyHandle() {
      if (privateKeyHandle == null)
         privateKeyHandle = new PrivateSigningKey(privateKey);
      return privateKeyHandle;
   }

   /**
    * Any exception gives null, so callers must check the result.
    */
   public byte[] sign(String message) {
      try {
         return getPrivateKeyHandle().sign(message);
      } catch (Exception ex) {
         return null;
      }
   }

   public long getCreationDate() {
      return creationDate;
   }

}
