package app.album.store;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A local account: its login name, its user, the id of its record file, its private key, and the
 * friends it shares with. Setters return true only on a real change.
 */
public class Group {
    private String name;
    private User user;
    private String albumId;
    private byte[] privateKey;
    private int restriction;
    private boolean selectNew;
    private Hashtable friends = new Hashtable();

    public Group(String name, User user, String albumId, byte[] privateKey) {
        this(name, user, albumId, privateKey, 1, true);
    }

    public Group(String name, User user, String albumId, byte[] privateKey, int restriction, boolean selectNew) {
        this.name = name;
        this.user = user;
        this.albumId = albumId;
        this.privateKey = privateKey;
        this.restriction = restriction;
        this.selectNew = selectNew;
    }

    public boolean setName(String name) {
        if (name == null || name.equals(this.name)) {
            return false;
        }
        this.name = name;
        return true;
    }

    /** Adds the friend with that selection, or changes the selection of a known friend. */
    public boolean putFriend(User friend, boolean selected) {
        FriendEntry entry = (FriendEntry)friends.get(friend.getId());
        if (entry == null) {
            friends.put(friend.getId(), new FriendEntry(friend, selected));
            return true;
        }
        return entry.updateSelected(selected);
    }

    /** Adds a new friend, selected when this group selects new friends; a known friend is left as it is. */
    public boolean addFriend(User friend) {
        if (friends.containsKey(friend.getId())) {
            return false;
        }
        friends.put(friend.getId(), new FriendEntry(friend, selectNew));
        return true;
    }

    public boolean setSelectNew(boolean selectNew) {
        if (this.selectNew == selectNew) {
            return false;
        }
        this.selectNew = selectNew;
        return true;
    }

    public boolean setRestriction(int restriction) {
        if (this.restriction == restriction) {
            return false;
        }
        this.restriction = restriction;
        return true;
    }

    public String getName() {
        return name;
    }

    public String getAlbumId() {
        return albumId;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public User getUser() {
        return user;
    }

    /** 1 = anyone, 2 = friends, 3 = selected friends. */
    public int getRestriction() {
        return restriction;
    }

    public boolean isSelectingNewFriends() {
        return selectNew;
    }

    public boolean hasFriend(String userId) {
        return friends.containsKey(userId);
    }

    public boolean isFriendSelected(String userId) {
        FriendEntry entry = (FriendEntry)friends.get(userId);
        return entry != null && entry.isSelected();
    }

    /** The FriendEntry of each friend. */
    public Enumeration getFriends() {
        return friends.elements();
    }
}
