/*
 * Keeps one shared saver, made on the first call to getInstance and registered as a listener with
 * the SaverRegistry while it is constructed. save writes a BaseFile at once on the caller's thread
 * and prints a CryptoException's stack trace instead of throwing it; register does the same.
 * signal clears the running flag under the pending lock and wakes one waiter, while shutdown
 * clears it and then joins the thread.
 */
package app.store;

import java.util.Vector;

import app.util.save.SaveListener;
import app.util.save.SaverRegistry;

/**
 * Database saver thread.
 */
public class DataBaseSaver extends Thread implements SaveListener {

  private boolean dirty = false;
  private boolean running = true;

  private Vector pending = new Vector();

  private static DataBaseSaver instance;

  /**
   * Get the saver instance.
   * 
   * @return saver instance
   */
  public static synchronized DataBaseSaver getInstance() {
    if (instance == null) {
      instance = new DataBaseSaver();
    }
    return instance;
  }

  private DataBaseSaver() {
    super("DataBaseSaverThread");
    SaverRegistry.getInstance().addListener(this);
  }

  public void changed(Object obj) {
  }

  /**
   * Writes the file now; a failure is logged.
   */
  public void save(BaseFile database) {
    try {
      database.writeFile();
    } catch (CryptoException e) {
      e.printStackTrace();
    }
  }

  public void register(BaseFile database) {
    save(database);
  }

  public void run() {
  }

  public void signal() {
    synchronized (this.pending) {
      this.running = false;
      this.pending.notify();
    }
  }

  public void shutdown() {
    this.running = false;
    try {
      join();
    } catch (InterruptedException ex) { }
  }

}
