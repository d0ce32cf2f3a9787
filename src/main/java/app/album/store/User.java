/*
 * Holds one user's id, names, public key and revision; update replaces all five only when the
 * incoming revision is strictly newer, and reports whether it did.
 */
package app.album.store;

public class User {
    private String id;
    private String firstName;
    private String lastName;
    private byte[] publicKey;
    private int revision;

    public User(String id, String firstName, String lastName, byte[] publicKey, int revision) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.publicKey = publicKey;
        this.revision = revision;
    }

    public String getId() {
        return this.id;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public byte[] getPublicKey() {
        return this.publicKey;
    }

    public int getRevision() {
        return this.revision;
    }

    /**
     * Equal revisions are ignored: with current 4, an incoming 4 keeps the old values and an
     * incoming 5 replaces them. The id is replaced too, though UserStore.putUser always passes the
     * id it looked the user up by.
     */
    protected boolean update(String id, String firstName, String lastName, byte[] publicKey, int revision) {
        if (this.revision < revision) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.publicKey = publicKey;
            this.revision = revision;
            return true;
        }
        return false;
    }
}
