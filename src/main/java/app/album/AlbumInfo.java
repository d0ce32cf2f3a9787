/*
 * Keeps an album's descriptive settings (name, comment, date, user identity, web flags and
 * soundtrack) in one record named "info" of a RecordDatabase, and mirrors each stored text value
 * in a field. The constructor finds or creates that record, registers with the storage session and
 * calls loadSettings. loadSettings reads every key with a fallback value, gives a non-private
 * album a random webspace id, and refreshes the user identity from the session account. Getters
 * return the fields, while setters write to the record first and change the field only if the
 * write succeeds. The webspace id and the image server id feed the album address and the preview
 * HTML snippet.
 */
package app.album;

import java.io.File;
import java.util.Calendar;

import app.store.ChangeHandler;
import app.store.CryptoException;
import app.store.DatabaseEvent;
import app.store.DatabaseInfo;
import app.store.RecordDatabase;
import app.store.Transformer;
import app.util.Base64;
import app.util.RandomIds;

public class AlbumInfo implements ChangeHandler {
    private Album album;
    private RecordDatabase storage;
    private Transformer context;
    /**
     * The single record behind every key this class reads and writes; each read and write passes
     * it together with context.
     */
    private DatabaseInfo infoNode;
    private String name = "";
    private String comment = "";
    /**
     * Unlike the other strings this one starts as null, but loadSettings sets it through
     * readString, which never returns null.
     */
    private String soundtrackName;
    private String webspaceId;
    private boolean commentsAllowed;
    private String userId = "";
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private byte[] userPublicKey;
    private int userRevision;
    private byte[] userSignature;
    private String albumPublicId = "";
    private String albumPublicPw = "";
    private long date;
    private String theme = "";
    private String place = "";
    private boolean webPublished = false;
    private boolean webShared = false;
    /**
     * -1 marks an unset server id, and loadSettings uses the same -1 when the key is absent or not
     * a number.
     */
    private int webImageServerId = -1;

    public AlbumInfo(Album album, RecordDatabase disk, Transformer context) {
        this.album = album;
        this.storage = disk;
        this.context = context;
        // An existing "info" record is looked up first, so reopening an album reuses its stored
        // settings instead of starting a second record.
        this.infoNode = disk.findRecord(this.context, "info");
        if (this.infoNode == null) {
            try {
                // The record is created and then added; a CryptoException from either call is
                // dropped, and if createRecord itself threw, infoNode stays null.
                this.infoNode = disk.createRecord(this.context, "info");
                disk.addRecord(this.context, this.infoNode);
            }
            catch (CryptoException e) {
            }
        }
        // Registration happens before loading; detach is the only code here that removes this
        // listener again.
        this.storage.getSession().addListener(this);
        this.loadSettings();
    }

    /**
     * Returns the stored text, or "" when the key is missing or reading throws a CryptoException,
     * so fields filled through it are never null.
     */
    private String readString(String key) {
        try {
            String value = this.storage.readText(this.context, this.infoNode, key);
            if (value != null) {
                return value;
            }
        }
        catch (CryptoException e) {
        }
        return "";
    }

    /**
     * Only the exact lowercase texts "true" and "false" count. Anything else, such as "TRUE", "1"
     * or a missing key, and any CryptoException, yields def.
     */
    private boolean readBoolean(String key, boolean def) {
        try {
            String value = this.storage.readText(this.context, this.infoNode, key);
            if ("true".equals(value)) {
                return true;
            }
            if ("false".equals(value)) {
                return false;
            }
            return def;
        }
        catch (CryptoException e) {
            return def;
        }
    }

    /**
     * Parses the stored text as a decimal int. A missing key, text like "12a" or a CryptoException
     * gives def, and because the inner catch takes Throwable, no parse failure escapes.
     */
    private int readInt(String key, int def) {
        try {
            int returnValue = def;
            String value = this.storage.readText(this.context, this.infoNode, key);
            if (value != null) {
                try {
                    returnValue = Integer.parseInt(value);
                }
                catch (Throwable e) {
                    returnValue = def;
                }
            }
            return returnValue;
        }
        catch (CryptoException e) {
            return def;
        }
    }

    /**
     * Same fallbacks as readInt but for a long. setDate stores the date with Long.toString and it
     * is read back here.
     */
    private long readLong(String key, long def) {
        try {
            long returnValue = def;
            String value = this.storage.readText(this.context, this.infoNode, key);
            if (value != null) {
                try {
                    returnValue = Long.parseLong(value);
                }
                catch (Throwable e) {
                    returnValue = def;
                }
            }
            return returnValue;
        }
        catch (CryptoException e) {
            return def;
        }
    }

    /**
     * Runs once, from the constructor. onEvent does nothing, so later changes made to the record
     * elsewhere are not reloaded into the fields.
     */
    private void loadSettings() {
        this.name = this.readString("name");
        this.comment = this.readString("comment");
        this.soundtrackName = this.readString("soundtrack_name");
        this.userId = this.readString("user_id");
        this.firstName = this.readString("first_name");
        this.lastName = this.readString("last_name");
        this.email = this.readString("email");
        this.userPublicKey = Base64.decode(this.readString("user_public_key"));
        // -1 when unset, which is below any account revision of 0 or more, so
        // updateUserFromSession then copies the account identity.
        this.userRevision = this.readInt("user_revision", -1);
        this.userSignature = Base64.decode(this.readString("user_signature"));
        this.date = this.readLong("date", 0);
        this.theme = this.readString("theme");
        this.place = this.readString("place");
        // Each flag has its own default: an album counts as web published and open to comments
        // unless stored otherwise, but as not web shared.
        this.webPublished = this.readBoolean("web_published", true);
        this.webShared = this.readBoolean("web_shared", false);
        this.webImageServerId = this.readInt("web_imageserverid", -1);
        this.commentsAllowed = this.readBoolean("comments_allowed", true);
        this.albumPublicId = this.readString("album_public_id");
        this.albumPublicPw = this.readString("album_public_pw");
        this.webspaceId = this.readString("webspace_id");
        // A non-private album without a stored id gets one from RandomIds.generate(24), which is
        // written back. If that write throws, the id lives only in this object and the next load
        // generates another one.
        if (!this.album.isPrivate() && (this.webspaceId == null || this.webspaceId.length() == 0)) {
            this.webspaceId = RandomIds.generate(24);
            try {
                this.storage.writeText(this.context, this.infoNode, "webspace_id", this.webspaceId);
            }
            catch (Exception e) {
            }
        }
        // Runs last so it compares against the user revision and public key just read.
        this.updateUserFromSession();
    }

    /**
     * Copies the session account's identity into the fields and the record when the album has a
     * session, the context is writable, and either no public key is stored or the stored revision
     * is older. For example, stored revision 3 against account revision 5 copies and writes all
     * seven values, while equal revisions with a key present change nothing. The fields are
     * assigned before the writes, so if a write throws they hold the account values while the
     * record may keep older ones.
     */
    protected void updateUserFromSession() {
        if (this.album.getSession() != null && !this.context.isReadOnly() && (this.userPublicKey.length == 0 || this.userRevision < this.album.getSubtree().getAccount().getRevision())) {
            try {
                this.userId = this.album.getSubtree().getAccount().getUserId();
                this.firstName = this.album.getSubtree().getAccount().getFirstName();
                this.lastName = this.album.getSubtree().getAccount().getLastName();
                this.email = this.album.getSubtree().getAccount().getEmail();
                this.userPublicKey = this.album.getSubtree().getAccount().getPublicKey();
                this.userSignature = this.album.getSubtree().getAccount().getSignature();
                this.userRevision = this.album.getSubtree().getAccount().getRevision();
                this.storage.writeText(this.context, this.infoNode, "user_id", this.userId);
                this.storage.writeText(this.context, this.infoNode, "first_name", this.firstName);
                this.storage.writeText(this.context, this.infoNode, "last_name", this.lastName);
                this.storage.writeText(this.context, this.infoNode, "email", this.email);
                this.storage.writeText(this.context, this.infoNode, "user_public_key", Base64.encode(this.userPublicKey));
                this.storage.writeText(this.context, this.infoNode, "user_signature", Base64.encode(this.userSignature));
                this.storage.writeText(this.context, this.infoNode, "user_revision", Integer.toString(this.userRevision));
            }
            catch (Exception e) {
            }
        }
    }

    public String getComment() {
        return this.comment;
    }

    public String getName() {
        return this.name;
    }

    public String getTheme() {
        return this.theme;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getLastName() {
        return this.lastName;
    }

    public byte[] getUserPublicKey() {
        return this.userPublicKey;
    }

    public long getDate() {
        return this.date;
    }

    /**
     * The year in the default time zone. A date of 0 gives 1970 in UTC,
     * but 1969 in zones west of UTC.
     */
    public int getYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Like the other setters, it writes first and assigns only after writeText returns, so a
     * CryptoException leaves the field unchanged.
     */
    public void setName(String name) {
        try {
            this.storage.writeText(this.context, this.infoNode, "name", name);
            this.name = name;
        }
        catch (CryptoException e) {
        }
    }

    public void setComment(String comment) {
        try {
            this.storage.writeText(this.context, this.infoNode, "comment", comment);
            this.comment = comment;
        }
        catch (CryptoException e) {
        }
    }

    public void setFirstName(String firstName) {
        try {
            this.storage.writeText(this.context, this.infoNode, "first_name", firstName);
            this.firstName = firstName;
        }
        catch (CryptoException e) {
        }
    }

    public void setUserId(String userId) {
        try {
            this.storage.writeText(this.context, this.infoNode, "user_id", userId);
            this.userId = userId;
        }
        catch (CryptoException e) {
        }
    }

    public void setLastName(String lastName) {
        try {
            this.storage.writeText(this.context, this.infoNode, "last_name", lastName);
            this.lastName = lastName;
        }
        catch (CryptoException e) {
        }
    }

    /**
     * Stored as decimal text so that readLong can parse it back on the next load.
     */
    public void setDate(long date) {
        try {
            this.storage.writeText(this.context, this.infoNode, "date", Long.toString(date));
            this.date = date;
        }
        catch (CryptoException e) {
        }
    }

    public void setTheme(String theme) {
        try {
            this.storage.writeText(this.context, this.infoNode, "theme", theme);
            this.theme = theme;
        }
        catch (CryptoException e) {
        }
    }

    /**
     * Reads the bytes from storage on each call rather than caching them, and returns null if
     * reading throws a CryptoException.
     */
    public byte[] getSoundtrack() {
        try {
            return this.storage.readDecrypted(this.context, this.infoNode, "soundtrack");
        }
        catch (CryptoException e) {
            return null;
        }
    }

    public String getSoundtrackName() {
        return this.soundtrackName;
    }

    /**
     * A null name or file clears the soundtrack: the name becomes "" and the data key is
     * overwritten with a new byte[4] rather than removed. Otherwise the file is imported under the
     * same key. The name is written before the data, so a failure in the second call leaves the
     * new name stored while soundtrackName keeps its old value.
     */
    public void setSoundtrack(String fileName, File file) {
        try {
            if (fileName == null || file == null) {
                this.storage.writeText(this.context, this.infoNode, "soundtrack_name", "");
                this.storage.writeEncrypted(this.context, this.infoNode, "soundtrack", new byte[4]);
                this.soundtrackName = "";
            } else {
                this.storage.writeText(this.context, this.infoNode, "soundtrack_name", fileName);
                this.storage.importFile(this.context, this.infoNode, "soundtrack", file);
                this.soundtrackName = fileName;
            }
        }
        catch (CryptoException e) {
        }
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        try {
            this.storage.writeText(this.context, this.infoNode, "email", email);
            this.email = email;
        }
        catch (CryptoException e) {
        }
    }

    public String getAlbumPublicId() {
        return this.albumPublicId;
    }

    public String getAlbumPublicPw() {
        return this.albumPublicPw;
    }

    public String getPlace() {
        return this.place;
    }

    public void setPlace(String place) {
        try {
            this.storage.writeText(this.context, this.infoNode, "place", place);
            this.place = place;
        }
        catch (CryptoException e) {
        }
    }

    public boolean isWebPublished() {
        return this.webPublished;
    }

    public boolean isWebShared() {
        return this.webShared;
    }

    /**
     * Boolean.toString writes exactly "true" or "false", the two texts readBoolean accepts.
     */
    public void setWebPublished(boolean webPublished) {
        try {
            this.storage.writeText(this.context, this.infoNode, "web_published", Boolean.toString(webPublished));
            this.webPublished = webPublished;
        }
        catch (CryptoException e) {
        }
    }

    public void setWebShared(boolean webShared) {
        try {
            this.storage.writeText(this.context, this.infoNode, "web_shared", Boolean.toString(webShared));
            this.webShared = webShared;
        }
        catch (CryptoException e) {
        }
    }

    public int getWebImageServerId() {
        return this.webImageServerId;
    }

    /**
     * Stored as decimal text. getPreviewHtml places this number in the image host name, so an
     * unset -1 appears there unchanged.
     */
    public void setWebImageServerId(int id) {
        try {
            this.storage.writeText(this.context, this.infoNode, "web_imageserverid", Integer.toString(id));
            this.webImageServerId = id;
        }
        catch (CryptoException e) {
        }
    }

    /**
     * Session events arrive but are ignored; the fields change only through loadSettings and the
     * setters.
     */
    @Override
    public void onEvent(DatabaseEvent e) {
    }

    public void detach() {
        this.storage.getSession().removeListener(this);
    }

    /**
     * Returns the revision of the user identity copied into the album, not a revision of the album
     * itself.
     */
    public int getRevision() {
        return this.userRevision;
    }

    public String getWebspaceId() {
        return this.webspaceId;
    }

    /**
     * Calendar.MONTH is zero-based: January is 0 and December is 11.
     */
    public int getMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.date);
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Appends the webspace id to a fixed album address, so for a private album that never received
     * an id the address ends without one.
     */
    public String getAlbumUrl() {
        return new StringBuffer().append("http://albums.gallery.example/album/").append(this.getWebspaceId()).toString();
    }

    /**
     * Builds a right-floated box holding the preview image, plus the album name and comment, all
     * linking to getAlbumUrl. The webspace id must have at least three characters, because with an
     * empty id, which a private album may have, substring throws StringIndexOutOfBoundsException.
     * For example, id "abcdef" on server 2 gives the image path a/b/c/abcdef/preview_whitebg.jpg
     * under the host numbered 2.
     */
    public String getPreviewHtml() {
        String imgRoot = new StringBuffer().append("http://img").append(this.getWebImageServerId()).append(".gallery.example/").toString();
        // images live under one folder level per each of the first three characters of the webspace id
        String imgPath = new StringBuffer().append(imgRoot).append(this.getWebspaceId().substring(0, 1)).append("/").toString();
        imgPath = new StringBuffer().append(imgPath).append(this.getWebspaceId().substring(1, 2)).append("/").toString();
        imgPath = new StringBuffer().append(imgPath).append(this.getWebspaceId().substring(2, 3)).append("/").toString();
        imgPath = new StringBuffer().append(imgPath).append(this.getWebspaceId()).append("/").toString();
        String albumUrl = this.getAlbumUrl();
        String preview = new StringBuffer().append(imgPath).append("preview_whitebg.jpg").toString();
        // Name and comment go through escapeHtml because they are free text placed inside markup.
        return new StringBuffer().append("<div style='float: right; margin-left: 8px; margin-bottom: 8px; border:solid 1px #C0C0C0; padding:2px; max-width:256px;' align='center'>").append("<a href='").append(albumUrl).append("' title='photo sharing'>").append("<img src='").append(preview).append("' style='border:0px;'/>").append("</a>").append("<div style='margin-top: 2px;'><strong><a href='").append(albumUrl).append("'>").append(escapeHtml(this.getName())).append("</a></strong><br/>").append("<small>").append(escapeHtml(this.getComment())).append("</small>").append("</div>").append("</div>").toString();
    }

    /**
     * Replaces the five characters & < > " ' with entities in one pass and copies all others; null
     * returns null. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public boolean isCommentsAllowed() {
        return this.commentsAllowed;
    }

    /**
     * Unlike the other setters, it writes only when the value actually changes, so setting the
     * current value does no storage work.
     */
    public void setCommentsAllowed(boolean commentsAllowed) {
        if (commentsAllowed != this.commentsAllowed) {
            try {
                this.storage.writeText(this.context, this.infoNode, "comments_allowed", Boolean.toString(commentsAllowed));
                this.commentsAllowed = commentsAllowed;
            }
            catch (CryptoException e) {
            }
        }
    }
}
