package app.store;

import java.io.File;
import java.util.Vector;

/**
 * File store interface.
 */
public interface FileStore {
  
  /**
   * Every file operation takes a context, uid and cipher key. storeData and storeFile take the data
   * or file before the key, while exportFile takes it after. A store that fails throws.
   */
  public File createFile(DatabaseInfo context, String uid, byte[] cipherkey);
  public byte[] load(DatabaseInfo context, String uid, byte[] cipherkey);
  public boolean exportFile(DatabaseInfo context, String uid, byte[] cipherkey, File externalfile);
  public boolean hasRevision(DatabaseInfo context, String uid, byte[] cipherkey, int rev);
  public void storeData(DatabaseInfo context, String uid, byte[] data, byte[] cipherkey) throws CryptoException;
  public void storeFile(DatabaseInfo context, String uid, File file, byte[] cipherkey) throws CryptoException;
  public void storeKey(String uid, String id, byte[] key);
  public void flush();
  public Vector listItems();
  public void reset();
}
