package app.album.store;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An album known to the store: its owner, whether it is a presentation, and the groups it is
 * shared with. Setters return true only on a real change.
 */
public class Album {
    private String id;
    private String ownerId;
    private User owner;
    private boolean presentation;
    private Vector groups = new Vector();

    public Album(String id, boolean presentation) {
        this.id = id;
        this.presentation = presentation;
    }

    public Album(String id, User owner) {
        this(id, owner, false);
    }

    public Album(String id, User owner, boolean presentation) {
        this(id, presentation);
        setOwner(owner);
    }

    public String getId() {
        return id;
    }

    public boolean setOwner(User owner) {
        if (owner == this.owner) {
            return false;
        }
        this.owner = owner;
        this.ownerId = (owner == null) ? null : owner.getId();
        return true;
    }

    /** Changes the owner's id; an owner of another id is dropped until the store is loaded again. */
    public boolean setOwnerId(String ownerId) {
        if (ownerId == null || ownerId.equals(this.ownerId)) {
            return false;
        }
        this.ownerId = ownerId;
        if (owner != null && !ownerId.equals(owner.getId())) {
            owner = null;
        }
        return true;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public User getOwner() {
        return owner;
    }

    public boolean setPresentation(boolean presentation) {
        if (this.presentation == presentation) {
            return false;
        }
        this.presentation = presentation;
        return true;
    }

    public boolean isPresentation() {
        return presentation;
    }

    public boolean addGroup(Group group) {
        if (groups.contains(group)) {
            return false;
        }
        groups.addElement(group);
        return true;
    }

    /** The groups the album is shared with. */
    public Enumeration getGroups() {
        return groups.elements();
    }

    /** True when the album is shared with a group. */
    public boolean isShared() {
        return groups.size() > 0;
    }
}
