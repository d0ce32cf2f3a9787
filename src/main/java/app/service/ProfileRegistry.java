/*
 * Keeps one registry, made on first request, and the profile stores added to it; both the lookup
 * and the adding lock, so threads share one list.
 */
package app.service;

import java.util.Vector;

import app.profile.ProfileStore;

/**
 * Holds the profile stores the program uses.
 */
public class ProfileRegistry {
    private static ProfileRegistry instance;
    private Vector stores = new Vector();

    public static synchronized ProfileRegistry getInstance() {
        if (instance == null) {
            instance = new ProfileRegistry();
        }
        return instance;
    }

    /** Adds a store, once. */
    public synchronized void register(ProfileStore store) {
        // contains compares by equals, so a store equal to one already held is not added again.
        if (!stores.contains(store)) {
            stores.addElement(store);
        }
    }
}
