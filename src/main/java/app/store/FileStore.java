package app.store;

import java.io.File;
import java.util.Vector;

/**
 * File store interface.
 */
public interface FileStore {
  
  /**
   * Every file operation takes a record, a field label and the data's digest. storeData and
   * storeFile take the data or file before the digest, while exportFile takes it after. A store
   * that fails throws.
   */
  public File findFile(DatabaseInfo record, String label, byte[] digest);
  public byte[] load(DatabaseInfo record, String label, byte[] digest);
  public boolean exportFile(DatabaseInfo record, String label, byte[] digest, File externalfile);
  public boolean hasData(DatabaseInfo record, String label, byte[] digest, int size);
  public void storeData(DatabaseInfo record, String label, byte[] data, byte[] digest) throws CryptoException;
  public void storeFile(DatabaseInfo record, String label, File file, byte[] digest) throws CryptoException;
  public void deleteData(String uid, String label, byte[] digest);
  public void clear();
  public Vector listItems();
  public void reset();
}
