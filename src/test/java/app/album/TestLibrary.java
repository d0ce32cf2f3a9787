package app.album;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.album.store.StoreSaver;
import app.album.store.UserStore;
import app.boot.Settings;
import app.store.BaseFile;
import app.store.DatabaseInfo;
import app.store.KeySource;
import app.store.RecordDatabase;
import app.store.Transformer;

/**
 * Builds, once per JVM, an album library at the storage location of a temporary user.home through
 * the program's own code: two local accounts in the UserStore, each with its record file and
 * albums of photos. anna (password "anna-pw"): "Holidays" with beach, city, hill and the trashed
 * rain; "Garden" with rose. ben (empty password): "Bikes" with red and the trashed old.
 */
public class TestLibrary {
    public static final File HOME;
    static {
        try {
            HOME = Files.createTempDirectory("album-home").toFile();
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
        System.setProperty("user.home", HOME.getPath());
        new Settings().setString("kernel.storage.location", new File(HOME, "store").getPath());
    }
    private static boolean built;

    /** Builds the library the first time it is called. */
    public static synchronized void build() throws Exception {
        if (built) {
            return;
        }
        built = true;
        File data = new File(StoreSaver.storageDir, "data");
        data.mkdirs();
        File pics = new File(HOME, "pictures");
        pics.mkdirs();
        account(data, "anna", "anna-pw", "Anna", "Adams");
        account(data, "ben", "", "Ben", "Brown");
        UserStore.getInstance().save();
        album(data, "anna", "anna-pw", "Holidays", 1);
        album(data, "anna", "anna-pw", "Garden", 2);
        album(data, "ben", "", "Bikes", 3);
        add("anna", "anna-pw", "Holidays", image(pics, "beach.png", 40, 30), image(pics, "city.jpg", 30, 40), image(pics, "hill.png", 20, 20));
        byTitle(open("anna", "anna-pw"), "Holidays").addTrashedPhoto(image(pics, "rain.png", 10, 10));
        add("anna", "anna-pw", "Garden", image(pics, "rose.png", 12, 12));
        add("ben", "", "Bikes", image(pics, "red.png", 8, 8));
        byTitle(open("ben", ""), "Bikes").addTrashedPhoto(image(pics, "old.png", 9, 9));
        share(1, "ben", "");
    }

    /** Gives the account read-only access to album n under its public id. */
    static void share(int n, String login, String password) throws Exception {
        BaseFile file = AlbumExporter.getInstance().getStore().get("album-" + n);
        char[] publicPw = ("public-pw-" + n).toCharArray();
        for (String name : new String[] {"info", "photos"}) {
            RecordDatabase base = file.getBase(name);
            base.storeEntry(base.openAccess("owner-" + n, ("album-pw-" + n).toCharArray()), "public-" + n, publicPw, true);
        }
        RecordDatabase albums = AlbumExporter.getInstance().getStore().get("user-" + login).getBase("albums");
        Transformer own = albums.openAccess(login, password.toCharArray());
        DatabaseInfo entry = albums.createRecord(own, "album");
        albums.writeText(own, entry, "album_public_id", "public-" + n);
        albums.writeText(own, entry, "album_public_pw", new String(publicPw));
        albums.writeText(own, entry, "album_basename", "album-" + n);
        albums.addRecord(own, entry);
    }

    /** Opens the account as the program does; null when the password is wrong. */
    public static AlbumManager open(String login, String password) {
        UserSession session = new AsyncResult(AlbumExporter.getInstance().getStore()).openSession(login, password.toCharArray());
        return (session == null) ? null : new AlbumManager(session);
    }

    /**
     * Adds the photos at the album's end, reopening the album for each: an album's lists follow
     * only what it loads, so a new photo is numbered after the last one seen at opening.
     */
    public static void add(String login, String password, String title, File... photos) {
        for (File photo : photos) {
            byTitle(open(login, password), title).addPhoto(photo);
        }
    }

    public static Album byTitle(AlbumManager manager, String title) {
        for (java.util.Enumeration e = manager.getAlbums(); e.hasMoreElements();) {
            Album album = (Album) e.nextElement();
            if (title.equals(album.toString())) {
                return album;
            }
        }
        return null;
    }

    /** Writes an image file of that size; the format follows the suffix. */
    public static File image(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, name.hashCode() & 0xffffff);
        ImageIO.write(image, name.endsWith(".jpg") ? "jpg" : "png", file);
        return file;
    }

    /** One local account: its record file with the user's bases, and its UserStore entry. */
    private static void account(File data, String login, String password, String first, String last) throws Exception {
        char[] pw = password.toCharArray();
        String fileId = "user-" + login;
        BaseFile root = BaseFile.open(new File(data, fileId), login, pw, fileId);
        KeySource keys = root.unlockAccess(login, pw);
        for (String base : new String[] {"user", "albums", "settings", "addressbook"}) {
            root.createBase(keys, base, login, pw);
        }
        RecordDatabase user = root.getBase("user");
        Transformer access = user.openAccess(login, pw);
        DatabaseInfo record = user.createRecord(access, "user");
        user.writeText(access, record, "user_id", "id-" + login);
        user.writeText(access, record, "first_name", first);
        user.writeText(access, record, "last_name", last);
        user.writeText(access, record, "email", login + "@example.org");
        user.addRecord(access, record);
        UserStore.getInstance().putGroup(login, fileId, "id-" + login, first, last, new byte[0], 0, new byte[0]);
    }

    /** One own album: its record file with the album bases, and its record in the account's albums base. */
    static void album(File data, String login, String password, String title, int n) throws Exception {
        String name = "album-" + n;
        String albumId = "owner-" + n;
        char[] albumPw = ("album-pw-" + n).toCharArray();
        BaseFile file = BaseFile.open(new File(data, name), albumId, albumPw, name);
        KeySource keys = file.unlockAccess(albumId, albumPw);
        for (String base : new String[] {"info", "photos", "private_photos"}) {
            file.createBase(keys, base, albumId, albumPw);
        }
        RecordDatabase info = file.getBase("info");
        Transformer access = info.openAccess(albumId, albumPw);
        DatabaseInfo record = info.createRecord(access, "info");
        info.writeText(access, record, "name", title);
        info.writeText(access, record, "album_public_id", "public-" + n);
        info.addRecord(access, record);
        BaseFile root = AlbumExporter.getInstance().getStore().get("user-" + login);
        RecordDatabase albums = root.getBase("albums");
        Transformer own = albums.openAccess(login, password.toCharArray());
        DatabaseInfo entry = albums.createRecord(own, "album");
        albums.writeText(own, entry, "album_id", albumId);
        albums.writeText(own, entry, "album_pw", new String(albumPw));
        albums.writeText(own, entry, "album_public_id", "public-" + n);
        albums.writeText(own, entry, "album_basename", name);
        albums.addRecord(own, entry);
    }
}
