package base.util;

/**
 * Holds the memory budget of the program's caches.
 */
public class MemoryManager {
    private static MemoryManager instance;
    private int cacheSize;

    public static synchronized MemoryManager getInstance() {
        if (instance == null) {
            instance = new MemoryManager();
        }
        return instance;
    }

    /** Sets the cache budget in bytes. */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }
}
