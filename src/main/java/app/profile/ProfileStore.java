package app.profile;

/**
 * A place where the local profiles are kept.
 */
public interface ProfileStore {
    /** Returns the profile of the given login, or null if there is none. */
    Profile getProfile(String login);

    /** Creates, stores and returns the profile of a login with its account values. */
    Profile createProfile(String login, String hash, String key, String prefix, String seedA, String seedB, String firstName, String lastName, String email);
}
