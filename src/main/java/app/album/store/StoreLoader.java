/*
 * Fills the user, group and album tables handed to its constructor from the store XML file,
 * falling back to the backup copy. Users are read first because groups and albums resolve their
 * user references through the users table. Groups come before albums because an album's friendof
 * entries name group keys. Groups are keyed by their owning user id and albums by album id. Any
 * exception ends loading silently, so the tables keep whatever entries were added before it.
 */
package app.album.store;

import java.util.Hashtable;
import java.util.Vector;

import app.util.Base64;
import app.util.FileIO;
import app.util.xml.XmlElement;
import app.util.xml.XmlParser;

public class StoreLoader {
    /**
     * These tables belong to the caller; load adds to them in place and returns nothing.
     */
    private Hashtable users;
    private Hashtable groups;
    private Hashtable albums;

    public StoreLoader(Hashtable users, Hashtable groups, Hashtable albums) {
        this.users = users;
        this.groups = groups;
        this.albums = albums;
    }

    public void load() {
        try {
            byte[] bytes = null;
            if (StoreSaver.storeFile.exists()) {
                bytes = FileIO.readBytes(StoreSaver.storeFile);
            }
            // fall back to the backup copy when the main file is missing or unreadable
            if (bytes == null && StoreSaver.backupFile.exists()) {
                bytes = FileIO.readBytes(StoreSaver.backupFile);
            }
            if (bytes == null) {
                return;
            }
            XmlParser parser = new XmlParser(bytes);
            XmlElement doc = parser.parse().getRootElement();
            // Only the first users, local_users and albums children are used. If one is missing,
            // elementAt(0) throws and the final catch ends loading before any entry is added.
            XmlElement xUsers = (XmlElement)doc.getChildren("users").elementAt(0);
            XmlElement xGroups = (XmlElement)doc.getChildren("local_users").elementAt(0);
            XmlElement xAlbums = (XmlElement)doc.getChildren("albums").elementAt(0);
            Vector xUserList = xUsers.getChildren("user");
            for (int i = 0; i < xUserList.size(); ++i) {
                XmlElement xUser = (XmlElement)xUserList.elementAt(i);
                String userId = xUser.getAttribute("id");
                String firstName = Base64.decodeText(xUser.getAttribute("first_name"));
                String lastName = Base64.decodeText(xUser.getAttribute("last_name"));
                byte[] publicKey = Base64.decode(xUser.getAttribute("public_key"));
                String revisionText = xUser.getAttribute("revision");
                // A missing or non-numeric revision stays -1, so a later User.update with revision
                // 0 or more replaces this entry.
                int revision = -1;
                try {
                    if (revisionText != null) {
                        revision = Integer.parseInt(revisionText);
                    }
                }
                catch (Exception e) {
                }
                User user = new User(userId, firstName, lastName, publicKey, revision);
                this.users.put(userId, user);
            }
            Vector xGroupList = xGroups.getChildren("local_user");
            for (int i = 0; i < xGroupList.size(); ++i) {
                XmlElement xGroup = (XmlElement)xGroupList.elementAt(i);
                String userId = xGroup.getAttribute("id");
                String name = xGroup.getAttribute("login");
                String albumId = xGroup.getAttribute("base_id");
                String restriction = xGroup.getAttribute("restriction_mode");
                String selectNewUserAsFriend = xGroup.getAttribute("select_new_friends");
                byte[] privateKey = Base64.decode(xGroup.getAttribute("private_key"));
                // restriction_mode defaults to 1 when absent or not a number. select_new_friends
                // defaults to true when absent or empty; otherwise only the text "true" gives
                // true.
                int realRestriction = 1;
                try {
                    realRestriction = Integer.parseInt(restriction);
                }
                catch (Exception e) {
                }
                boolean realSelectNew = true;
                if (selectNewUserAsFriend != null && selectNewUserAsFriend.length() > 0) {
                    realSelectNew = "true".equals(selectNewUserAsFriend);
                }
                // A local_user whose id is not in the users table is skipped along with all its
                // friends, and friends with unknown ids are skipped one by one.
                User groupUser = (User)this.users.get(userId);
                if (groupUser != null) {
                    Group group = new Group(name, groupUser, albumId, privateKey, realRestriction, realSelectNew);
                    Vector xUserFriendList = xGroup.getChildren("friend");
                    for (int j = 0; j < xUserFriendList.size(); ++j) {
                        XmlElement xFriend = (XmlElement)xUserFriendList.elementAt(j);
                        String friendId = xFriend.getAttribute("id");
                        String selected = xFriend.getAttribute("selected");
                        // Any selected value other than "true", including a missing attribute,
                        // leaves the friend unselected.
                        boolean isSelected = "true".equals(selected);
                        User friend = (User)this.users.get(friendId);
                        if (friend == null) continue;
                        group.putFriend(friend, isSelected);
                    }
                    this.groups.put(userId, group);
                }
            }
            Vector xAlbumList = xAlbums.getChildren("album");
            for (int i = 0; i < xAlbumList.size(); ++i) {
                XmlElement xAlbum = (XmlElement)xAlbumList.elementAt(i);
                String albumId = xAlbum.getAttribute("id");
                String presentationText = xAlbum.getAttribute("is_presentation");
                boolean presentation = "true".equals(presentationText);
                String albumOwnerId = xAlbum.getAttribute("owner");
                // An album whose owner id is unknown or missing is still stored, only without an
                // owner; friendof ids not found among the groups are dropped.
                User owner = (User)this.users.get(albumOwnerId);
                Album album = new Album(albumId, presentation);
                if (owner != null) {
                    album.setOwner(owner);
                }
                Vector xFriendOf = xAlbum.getChildren("friendof");
                for (int j = 0; j < xFriendOf.size(); ++j) {
                    String groupId = ((XmlElement)xFriendOf.elementAt(j)).getAttribute("id");
                    Group group = (Group)this.groups.get(groupId);
                    if (group == null) continue;
                    album.addGroup(group);
                }
                this.albums.put(albumId, album);
            }
        }
        catch (Throwable throwable) {
        }
    }
}
