/*
 * Keeps one process-wide table each of known users, groups and albums, loaded from disk on first
 * use and written back through StoreSaver. getInstance creates the instance lazily. Its
 * constructor loads the tables through StoreLoader and then registers with the event bus, whose
 * refresh calls drive saving. The mutating methods call markDirty only when a lookup, putUser or a
 * Group or Album setter reports an actual change, so save writes only after real changes. The
 * query methods derive access rules from the groups, where the highest restriction among them
 * decides which users are visible or allowed.
 */
package app.album.store;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.util.event.FocusTarget;
import app.util.event.EventBus;

public class UserStore
implements FocusTarget {
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * build only one instance.
     */
    private static UserStore instance;
    private Hashtable users;
    private Hashtable groups;
    private Hashtable albums;
    /**
     * Set by markDirty and cleared by save just before writing.
     */
    private boolean dirty;

    public static synchronized UserStore getInstance() {
        if (instance == null) {
            instance = new UserStore();
        }
        return instance;
    }

    private UserStore() {
        this.dirty = false;
        this.users = new Hashtable();
        this.groups = new Hashtable();
        this.albums = new Hashtable();
        // StoreLoader fills the tables directly without markDirty, so a freshly loaded store is
        // not saved again until something changes.
        this.loadStore();
        EventBus.getInstance().register(this);
    }

    /**
     * Adds a new user, or updates the existing one only when User.update reports a newer revision.
     * Either way it returns the stored object, so callers share one User per id.
     */
    public User putUser(String id, String firstName, String lastName, byte[] publicKey, int revision) {
        User user = (User)this.users.get(id);
        if (user == null) {
            user = new User(id, firstName, lastName, publicKey, revision);
            this.users.put(id, user);
            this.markDirty();
        } else if (user.update(id, firstName, lastName, publicKey, revision)) {
            this.markDirty();
        }
        return user;
    }

    /**
     * Groups are keyed by the user id passed as id, not by name. An existing group only has its
     * name updated; albumId and privateKey are used only when the group is first created.
     */
    public Group putGroup(String name, String albumId, String id, String firstName, String lastName, byte[] publicKey, int revision, byte[] privateKey) {
        User user = this.putUser(id, firstName, lastName, publicKey, revision);
        Group group = (Group)this.groups.get(id);
        if (group == null) {
            group = new Group(name, user, albumId, privateKey);
            this.groups.put(id, group);
            this.markDirty();
        } else if (group.setName(name)) {
            this.markDirty();
        }
        return group;
    }

    /**
     * Does nothing unless both the group and the friend are already known, so unknown friend ids
     * are never added here.
     */
    public void setGroupFriendSelected(String id, String friendId, boolean selected) {
        Group group = (Group)this.groups.get(id);
        User friend = (User)this.users.get(friendId);
        if (group != null && friend != null && group.putFriend(friend, selected)) {
            this.markDirty();
        }
    }

    public void setGroupSelectNew(String id, boolean selectNew) {
        Group group = (Group)this.groups.get(id);
        if (group != null && group.setSelectNew(selectNew)) {
            this.markDirty();
        }
    }

    public void setGroupRestriction(String id, int restriction) {
        Group group = (Group)this.groups.get(id);
        if (group != null && group.setRestriction(restriction)) {
            this.markDirty();
        }
    }

    /**
     * Refreshes the owner user before anything else. A new album is created with that owner, an
     * existing one goes through setOwner, and markDirty runs only if setOwner reports a change.
     */
    public void putAlbum(String albumId, String userId, String firstName, String lastName, byte[] publicKey, int revision) {
        Album album = (Album)this.albums.get(albumId);
        User user = this.putUser(userId, firstName, lastName, publicKey, revision);
        if (album == null) {
            album = new Album(albumId, user);
            this.albums.put(albumId, album);
            this.markDirty();
        } else if (album.setOwner(user)) {
            this.markDirty();
        }
    }

    /**
     * For an existing album only the presentation flag is updated; the given owner is recorded as
     * a user but is not set on the album.
     */
    public void putAlbumPresentation(String albumId, String userId, String firstName, String lastName, byte[] publicKey, int revision, boolean presentation) {
        Album album = (Album)this.albums.get(albumId);
        User user = this.putUser(userId, firstName, lastName, publicKey, revision);
        if (album == null) {
            album = new Album(albumId, user, presentation);
            this.albums.put(albumId, album);
            this.markDirty();
        } else if (album.setPresentation(presentation)) {
            this.markDirty();
        }
    }

    /**
     * The user is recorded even when the group id is unknown, in which case nothing else changes.
     */
    public void updateGroupUser(String groupId, String userId, String firstName, String lastName, byte[] publicKey, int revision) {
        User user = this.putUser(userId, firstName, lastName, publicKey, revision);
        Group group = (Group)this.groups.get(groupId);
        if (group != null && group.addFriend(user)) {
            this.markDirty();
        }
    }

    public void updateGroupUserSelected(String groupId, String userId, String firstName, String lastName, byte[] publicKey, int revision, boolean selected) {
        User user = this.putUser(userId, firstName, lastName, publicKey, revision);
        Group group = (Group)this.groups.get(groupId);
        if (group != null && group.putFriend(user, selected)) {
            this.markDirty();
        }
    }

    public void removeAlbum(String albumId) {
        Object album = this.albums.remove(albumId);
        if (album != null) {
            this.markDirty();
        }
    }

    public void setAlbumOwner(String albumId, String userId) {
        Album album = (Album)this.albums.get(albumId);
        if (album != null && album.setOwnerId(userId)) {
            this.markDirty();
        }
    }

    public void addAlbumGroup(String albumId, String groupId) {
        Album album = (Album)this.albums.get(albumId);
        Group group = (Group)this.groups.get(groupId);
        if (album != null && group != null && album.addGroup(group)) {
            this.markDirty();
        }
    }

    /**
     * True when the album's owner is itself a group key; unknown albums and albums without an
     * owner give false.
     */
    public boolean isAlbumInGroup(String albumId) {
        Album album = (Album)this.albums.get(albumId);
        if (album != null) {
            User owner = album.getOwner();
            if (owner != null) {
                return this.groups.containsKey(owner.getId());
            }
            return false;
        }
        return false;
    }

    public boolean isAlbumPresentation(String albumId) {
        Album album = (Album)this.albums.get(albumId);
        if (album != null) {
            return album.isPresentation();
        }
        return false;
    }

    /**
     * A known album is accessible if it is a presentation, is shared, or is owned by a group user.
     * An unknown album id is accessible only when some group names it as its album id, and the
     * do-while returns false once the groups run out. For example, with no stored album "A7" but a
     * group whose album id is "A7", the result is true.
     */
    public boolean isAlbumAccessible(String albumId) {
        Group group;
        Album album = (Album)this.albums.get(albumId);
        if (album != null) {
            if (album.isPresentation()) {
                return true;
            }
            if (album.isShared()) {
                return true;
            }
            if (album.getOwner() != null && this.groups.containsKey(album.getOwner().getId())) {
                return true;
            }
            return false;
        }
        Enumeration e = this.groups.elements();
        do {
            if (e.hasMoreElements()) continue;
            return false;
        } while (!albumId.equals((group = (Group)e.nextElement()).getAlbumId()));
        return true;
    }

    public boolean isGroupSelectingNewFriends(String groupId) {
        Group group = (Group)this.groups.get(groupId);
        if (group != null) {
            return group.isSelectingNewFriends();
        }
        return false;
    }

    public boolean isGroupMember(String groupId, String userId) {
        Group group = (Group)this.groups.get(groupId);
        if (group != null) {
            return group.isFriendSelected(userId);
        }
        return false;
    }

    /**
     * A group user is always allowed, and at overall level 1 everyone is. Otherwise the groups are
     * checked one by one: level 3 needs the user selected as a friend in that group, level 2 only
     * needs the user among its friends, and level 1 allows anyone. Each break leaves only the
     * switch, so a failed check moves on to the next group.
     */
    public boolean isUserAllowed(String userId) {
        if (this.groups.containsKey(userId)) {
            return true;
        }
        if (this.getRestrictionLevel() == 1) {
            return true;
        }
        Enumeration e = this.groups.elements();
        while (e.hasMoreElements()) {
            Group group = (Group)e.nextElement();
            switch (group.getRestriction()) {
                case 3: {
                    if (!group.isFriendSelected(userId)) break;
                    return true;
                }
                case 2: {
                    if (!group.hasFriend(userId)) break;
                    return true;
                }
                case 1: {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins first and last name with one space; an id not in the table gives "unknown user".
     */
    public String getUserDisplayName(String userId) {
        User user = (User)this.users.get(userId);
        if (user != null) {
            return new StringBuffer().append(user.getFirstName()).append(" ").append(user.getLastName()).toString();
        }
        return "unknown user";
    }

    /**
     * Compares each group's name with login and returns that group's album id, not its table key,
     * or null when no group matches.
     */
    public String findGroupId(String login) {
        Enumeration enumeration = this.groups.elements();
        while (enumeration.hasMoreElements()) {
            Group group = (Group)enumeration.nextElement();
            if (!login.equals(group.getName())) continue;
            return group.getAlbumId();
        }
        return null;
    }

    public Group getGroup(String id) {
        return (Group)this.groups.get(id);
    }

    public Enumeration getGroups() {
        return this.groups.elements();
    }

    /**
     * Starts at 1 and takes the maximum over all groups, so with no groups the level is 1. For
     * example, restrictions 1, 3 and 2 give 3.
     */
    public int getRestrictionLevel() {
        int restrictionLevel = 1;
        Enumeration enumer = this.groups.elements();
        while (enumer.hasMoreElements()) {
            Group group = (Group)enumer.nextElement();
            restrictionLevel = Math.max(restrictionLevel, group.getRestriction());
        }
        return restrictionLevel;
    }

    /**
     * At levels 1 and 2 this returns every known user with a non-empty public key. At level 3 it
     * returns each group's own user, added once whatever its key, plus each selected friend with a
     * non-empty key. Any other level gives an empty enumeration, and every result enumerates a new
     * Vector rather than a live table.
     */
    public Enumeration getAvailableUsers() {
        Vector users = new Vector();
        switch (this.getRestrictionLevel()) {
            case 1: 
            case 2: {
                Enumeration e = this.users.elements();
                while (e.hasMoreElements()) {
                    User user = (User)e.nextElement();
                    if (user.getPublicKey().length <= 0) continue;
                    users.addElement(user);
                }
                break;
            }
            case 3: {
                Enumeration enumer = this.groups.elements();
                while (enumer.hasMoreElements()) {
                    Group group = (Group)enumer.nextElement();
                    if (!users.contains(group.getUser())) {
                        users.addElement(group.getUser());
                    }
                    Enumeration e = group.getFriends();
                    while (e.hasMoreElements()) {
                        FriendEntry entry = (FriendEntry)e.nextElement();
                        if (!entry.isSelected() || entry.getUser().getPublicKey().length <= 0) continue;
                        users.addElement(entry.getUser());
                    }
                }
            }
        }
        return users.elements();
    }

    /**
     * Users are hidden only at level 3: there it returns every known user who is neither a group's
     * own user nor a selected friend with a non-empty key in some group. At other levels the
     * enumeration is empty.
     */
    public Enumeration getHiddenUsers() {
        Vector users = new Vector();
        switch (this.getRestrictionLevel()) {
            case 3: {
                Enumeration enumer = this.groups.elements();
                Hashtable usersInGroups = new Hashtable();
                while (enumer.hasMoreElements()) {
                    Group group = (Group)enumer.nextElement();
                    usersInGroups.put(group.getUser().getId(), group.getUser());
                    Enumeration e = group.getFriends();
                    while (e.hasMoreElements()) {
                        FriendEntry entry = (FriendEntry)e.nextElement();
                        if (!entry.isSelected() || entry.getUser().getPublicKey().length <= 0) continue;
                        usersInGroups.put(entry.getUser().getId(), entry.getUser());
                    }
                }
                Enumeration e = this.users.elements();
                while (e.hasMoreElements()) {
                    User user = (User)e.nextElement();
                    if (usersInGroups.containsKey(user.getId())) continue;
                    users.addElement(user);
                }
            }
        }
        return users.elements();
    }

    /**
     * Adds to the current tables without clearing them; an entry with a key already present is
     * replaced by the loaded one, and nothing is marked dirty.
     */
    public void loadStore() {
        StoreLoader loader = new StoreLoader(this.users, this.groups, this.albums);
        loader.load();
    }

    /**
     * Called periodically by the event bus: writes the store when it has changed.
     */
    public void refresh() {
        this.save();
    }

    private void markDirty() {
        this.dirty = true;
    }

    /**
     * The flag is cleared before StoreSaver runs, so whatever happens during this save, the next
     * refresh writes again only after another change.
     */
    public void save() {
        if (this.dirty) {
            this.dirty = false;
            StoreSaver saver = new StoreSaver(this.users, this.groups, this.albums);
            saver.save();
        }
    }
}
