package app.store;

import java.util.Hashtable;

public class StringPool {
    static private final Hashtable pool = new Hashtable();

    // returns the shared instance equal to the given string
    static public synchronized String intern(String s) {
        // A null argument makes the Hashtable throw NullPointerException.
        String rz = (String) pool.get(s);
        if (rz != null)
            return rz;
        pool.put(s, s);
        return s;
    }
}
