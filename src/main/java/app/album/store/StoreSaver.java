/*
 * Builds the whole store as one XML text in memory from three tables: users first, then local
 * users each with its friend children, then albums each with the groups it is shared with. Only
 * then is the file touched: the text goes to a temporary file, the current store file becomes the
 * backup, and the temporary file is renamed into place. The file locations are static and set once
 * from the settings when the class loads.
 */
package app.album.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import app.boot.Settings;
import app.util.Base64;

/**
 * Writes the users, local users (groups) and albums tables to the store file at the storage
 * location, in the XML StoreLoader reads; the previous file is kept as the backup.
 */
public class StoreSaver {
    /** The storage location (kernel.storage.location), which holds the store file and the record files. */
    public static File storageDir = new File(new Settings().getString("kernel.storage.location", Settings.DEFAULT_STORAGE));
    /**
     * Both paths are fixed when the class loads, so assigning storageDir later does not move them.
     */
    public static File storeFile = new File(storageDir, "users.xml");
    public static File backupFile = new File(storageDir, "users.bak");

    private Hashtable users;
    private Hashtable groups;
    private Hashtable albums;

    public StoreSaver(Hashtable users, Hashtable groups, Hashtable albums) {
        this.users = users;
        this.groups = groups;
        this.albums = albums;
    }

    /** Writes the file; a failure is reported and leaves the previous file in place. */
    public void save() {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<store>\n<users>\n");
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User user = (User)e.nextElement();
            // First and last names go through encodeText, so they are stored as Base64 of their
            // UTF-8 bytes; a null name leaves its attribute out.
            xml.append("<user").append(attr("id", user.getId()))
                .append(attr("first_name", encodeText(user.getFirstName())))
                .append(attr("last_name", encodeText(user.getLastName())))
                .append(attr("public_key", Base64.encode(user.getPublicKey())))
                .append(attr("revision", Integer.toString(user.getRevision()))).append("/>\n");
        }
        xml.append("</users>\n<local_users>\n");
        for (Enumeration e = groups.elements(); e.hasMoreElements();) {
            Group group = (Group)e.nextElement();
            xml.append("<local_user").append(attr("id", group.getUser().getId()))
                .append(attr("login", group.getName()))
                .append(attr("base_id", group.getAlbumId()))
                .append(attr("restriction_mode", Integer.toString(group.getRestriction())))
                .append(attr("select_new_friends", Boolean.toString(group.isSelectingNewFriends())))
                .append(attr("private_key", Base64.encode(group.getPrivateKey()))).append(">\n");
            // Each friend is written with its user's id and selection flag, nested inside its
            // local_user element.
            for (Enumeration f = group.getFriends(); f.hasMoreElements();) {
                FriendEntry friend = (FriendEntry)f.nextElement();
                xml.append("<friend").append(attr("id", friend.getUser().getId()))
                    .append(attr("selected", Boolean.toString(friend.isSelected()))).append("/>\n");
            }
            xml.append("</local_user>\n");
        }
        xml.append("</local_users>\n<albums>\n");
        for (Enumeration e = albums.elements(); e.hasMoreElements();) {
            Album album = (Album)e.nextElement();
            // A null owner id leaves the owner attribute out.
            xml.append("<album").append(attr("id", album.getId()))
                .append(attr("is_presentation", Boolean.toString(album.isPresentation())))
                .append(attr("owner", album.getOwnerId())).append(">\n");
            // A sharing group is written by its user's id, not by its login name.
            for (Enumeration g = album.getGroups(); g.hasMoreElements();) {
                xml.append("<friendof").append(attr("id", ((Group)g.nextElement()).getUser().getId())).append("/>\n");
            }
            xml.append("</album>\n");
        }
        xml.append("</albums>\n</store>\n");
        try {
            storeFile.getParentFile().mkdirs();
            // The temporary file sits beside the store file, so the final rename stays within one
            // directory.
            File tmp = new File(storeFile.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Order matters: the old backup is deleted first so the current file can be renamed
            // onto its name, and only then does the temporary file take the store file's name.
            if (storeFile.exists()) {
                backupFile.delete();
                storeFile.renameTo(backupFile);
            }
            // renameTo reports failure by returning false rather than throwing, so the result is
            // turned into an exception here.
            if (!tmp.renameTo(storeFile)) {
                throw new java.io.IOException("cannot rename " + tmp);
            }
        } catch (Exception e) {
            // Errors are only printed to standard error and never rethrown, so callers cannot tell
            // whether the save succeeded.
            System.err.println("User store not written to " + storeFile + ": " + e);
        }
    }

    private static String encodeText(String text) {
        return (text == null) ? null : Base64.encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** One attribute; a null value is left out. */
    private static String attr(String name, String value) {
        // Returning an empty string drops the whole attribute, name included.
        if (value == null) {
            return "";
        }
        // Escapes the four characters that would break a double-quoted attribute, e.g. a"b&c
        // becomes name="a&quot;b&amp;c"; other characters are copied unchanged.
        StringBuffer b = new StringBuffer(" ").append(name).append("=\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
