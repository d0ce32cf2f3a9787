/*
 * Tests loading, export, login and saving against the one library that TestLibrary builds for each
 * JVM. Each check after a change reopens the account through TestLibrary.open, so it reads the
 * data back from storage. Some tests add to the shared library: a fourth album, an extra album
 * record and new picture files. The assertions leave room for those additions. The export test
 * runs ExportDriver in a child JVM and checks the files it writes and the line it prints.
 */
package app.album;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import app.album.store.StoreSaver;
import app.migration.wizard.PasswordDialog;
import app.store.DatabaseInfo;
import app.store.RecordDatabase;
import app.store.Transformer;
import app.util.Base64;
import app.util.crypto.SigningKeyPair;

/**
 * The album library jobs (open and load, export, login) and the rules they rest on.
 */
public class AlbumLibraryTest {
    /**
     * Later calls to build in the same JVM return at once, so every test class run in that JVM
     * works on the same library.
     */
    @BeforeClass
    public static void library() throws Exception {
        TestLibrary.build();
    }

    /**
     * Collects the names in the enumeration's order; an element that is not a Photo makes the cast
     * throw.
     */
    private static List<String> names(Enumeration photos) {
        List<String> names = new ArrayList<String>();
        while (photos.hasMoreElements()) {
            names.add(((Photo) photos.nextElement()).getName());
        }
        return names;
    }

    @Test
    public void openLoadsAlbumsAndPhotos() throws Exception {
        AlbumManager anna = TestLibrary.open("anna", "anna-pw");
        assertEquals(2, anna.getAlbumCount());
        Album holidays = TestLibrary.byTitle(anna, "Holidays");
        assertEquals(Arrays.asList("beach", "city", "hill"), names(holidays.getPhotos()));
        assertEquals(Arrays.asList("beach", "city", "hill"), names(holidays.getPublicPhotos()));
        assertEquals(Arrays.asList("rain"), names(holidays.getTrashedPhotos()));
        Photo beach = holidays.getPhoto(0);
        assertArrayEquals(Files.readAllBytes(new File(TestLibrary.HOME, "pictures/beach.png").toPath()), beach.getImage());
        assertEquals(40, beach.getWidth());
        assertEquals(30, beach.getHeight());
        assertEquals("Anna", holidays.getInfo().getFirstName());
        assertTrue(holidays.getInfo().getAlbumUrl().endsWith(holidays.getInfo().getWebspaceId()));
        assertEquals("Anna", anna.getAccount().getFirstName());
        assertTrue(StoreSaver.storeFile.isFile());
    }

    /**
     * Gathers every file below dir as a path relative to it, such as Holidays/beach.png, in sorted
     * order. dir must exist, because listFiles returns null for a missing folder.
     */
    private static TreeSet<String> files(File dir) {
        TreeSet<String> found = new TreeSet<String>();
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                for (String sub : files(f)) found.add(f.getName() + "/" + sub);
            } else {
                found.add(f.getName());
            }
        }
        return found;
    }

    /**
     * Starts a child JVM with the same java binary and class path, with user.home set to the test
     * home, and passes the logins as login=password arguments. Errors are merged into the output,
     * which is read to the end before waitFor. A non-zero exit fails the test with that output as
     * the message.
     */
    private static String export(File root, String mode, String... logins) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + TestLibrary.HOME, "-cp", System.getProperty("java.class.path"),
            ExportDriver.class.getName(), root.getPath(), mode));
        cmd.addAll(Arrays.asList(logins));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * The first-run wizard, answered in its own JVM: only the checked accounts, trashed photos when
     * ticked, its windows changed on the Swing thread alone; its prompt names the account as it is.
     */
    @Test
    public void exportWritesSelectedAccounts() throws Exception {
        // The login contains $ and a backslash, which are special in java.util.regex replacement
        // strings, and the dialog's label must show it unchanged.
        assertTrue(ExportDriver.first(new PasswordDialog(null, "a$1\\b"), JLabel.class).getText().contains("a$1\\b"));
        File shown = new File(TestLibrary.HOME, "export-shown");
        String out = export(shown, "shown", "anna=anna-pw");
        // A shown-only export must reach 100 percent with 0 remaining, close the wizard and never
        // request a repaint off the Swing thread.
        assertTrue(out, out.contains("done 100 remaining 0 elapsed ") && out.contains("wizard showing false painted off the Swing thread 0"));
        // This is an exact set, so the trashed rain.png and every account not passed are absent.
        assertEquals(new TreeSet<String>(Arrays.asList("anna/Garden/rose.png", "anna/Holidays/beach.png", "anna/Holidays/city.jpg",
            "anna/Holidays/hill.png")), files(shown));
        File all = new File(TestLibrary.HOME, "export-all");
        export(all, "trashed", "ben=wrong");
        // With trashed photos included, the export holds ben's own Bikes photos and the trashed
        // photo of the album shared to ben. containsAll tolerates albums that other tests add.
        assertTrue(files(all).containsAll(Arrays.asList("ben/Bikes/red.png", "ben/Bikes/old.png", "ben/Holidays/rain.png")));
        assertFalse(new File(all, "anna").exists());
    }

    /** Wrong passwords are refused; an album whose stored password is wrong is skipped, the others load. */
    @Test
    public void wrongPasswordRefused() throws Exception {
        // For the password-protected account, both a null password and a near miss fail; the
        // empty-password account accepts null.
        assertFalse(AlbumExporter.getInstance().login("anna", null));
        assertFalse(AlbumExporter.getInstance().login("anna", "anna-px".toCharArray()));
        assertNull(TestLibrary.open("nobody", "anna-pw"));
        assertTrue(AlbumExporter.getInstance().login("ben", null));
        RecordDatabase albums = AlbumExporter.getInstance().getStore().get("user-ben").getBase("albums");
        Transformer own = albums.openAccess("ben", new char[0]);
        DatabaseInfo entry = albums.createRecord(own, "album");
        // The new entry pairs album 2's owner id with a password other than album-pw-2, the one
        // album 2 was created with. Opening the account must still list Holidays.
        albums.writeText(own, entry, "album_id", "owner-2");
        albums.writeText(own, entry, "album_pw", "album-px-2");
        albums.writeText(own, entry, "album_basename", "album-2");
        albums.addRecord(own, entry);
        assertNotNull(TestLibrary.byTitle(TestLibrary.open("ben", ""), "Holidays"));
    }

    @Test
    public void photoOrderAndTrashSurviveReopening() throws Exception {
        File pics = new File(TestLibrary.HOME, "pictures");
        // Album number 4, so its record file album-4 sits beside the three that were built.
        TestLibrary.album(new File(StoreSaver.storageDir, "data"), "ben", "", "Scratch", 4);
        TestLibrary.add("ben", "", "Scratch", TestLibrary.image(pics, "a.png", 5, 5), TestLibrary.image(pics, "b.png", 5, 5),
            TestLibrary.image(pics, "c.png", 5, 5));
        Album album = TestLibrary.byTitle(TestLibrary.open("ben", ""), "Scratch");
        // Inserting at index 1 shifts b and c up, giving a, d, b, c after reopening.
        album.insertPhoto(TestLibrary.image(pics, "d.png", 5, 5), 1);
        album = TestLibrary.byTitle(TestLibrary.open("ben", ""), "Scratch");
        assertEquals(Arrays.asList("a", "d", "b", "c"), names(album.getPhotos()));
        Photo b = album.getPhoto(2);
        // Sets the flag, then calls updateLists with the photo. After reopening, b has moved from
        // the shown list to the trash.
        b.setTrashed(true);
        album.updateLists(b);
        album = TestLibrary.byTitle(TestLibrary.open("ben", ""), "Scratch");
        assertEquals(Arrays.asList("a", "d", "c"), names(album.getPhotos()));
        assertEquals(Arrays.asList("b"), names(album.getTrashedPhotos()));
        // Putting shown photo a into the trash at index 1 returns true and places it after b,
        // while a also stays in the shown list.
        assertTrue(album.insertTrashedPhoto(album.getPhoto(0), 1));
        album = TestLibrary.byTitle(TestLibrary.open("ben", ""), "Scratch");
        assertEquals(Arrays.asList("a", "d", "c"), names(album.getPhotos()));
        assertEquals(Arrays.asList("b", "a"), names(album.getTrashedPhotos()));
    }

    @Test
    public void sharedAlbumIsReadOnly() throws Exception {
        Album shared = TestLibrary.byTitle(TestLibrary.open("ben", ""), "Holidays");
        assertTrue(shared.isReadOnly());
        assertEquals(Arrays.asList("beach", "city", "hill"), names(shared.getPublicPhotos()));
        assertEquals(3, shared.getPhotoCount());
        // Adding, renaming and storing an image are all tried on the read-only album. The reopens
        // below show that none of them reached storage, whether viewed by the owner or by ben.
        shared.addPhoto(TestLibrary.image(new File(TestLibrary.HOME, "pictures"), "extra.png", 5, 5));
        shared.getPhoto(0).setName("renamed");
        assertFalse(shared.getPhoto(0).storeImage(new File(TestLibrary.HOME, "pictures/extra.png")));
        assertEquals(3, TestLibrary.byTitle(TestLibrary.open("anna", "anna-pw"), "Holidays").getPhotoCount());
        assertEquals("beach", TestLibrary.byTitle(TestLibrary.open("ben", ""), "Holidays").getPhoto(0).getName());
    }

    @Test
    public void contactAcceptsOnlySignedUpdates() throws Exception {
        UserSession session = new AsyncResult(AlbumExporter.getInstance().getStore()).openSession("anna", "anna-pw".toCharArray());
        SigningKeyPair keys = new SigningKeyPair();
        byte[] publicKey = keys.getPublic().toBytes();
        RecordDatabase book = session.getAddressbook();
        Transformer access = session.getAddressbookDb();
        // The contact starts at revision 0 with the public half of keys, the key that valid
        // updates must be signed with.
        DatabaseInfo record = book.createRecord(access, "contact");
        book.writeText(access, record, "user_id", "id-carl");
        book.writeText(access, record, "first_name", "Carl");
        book.writeText(access, record, "email", "carl@example.org");
        book.writeText(access, record, "public_key", Base64.encode(publicKey));
        book.writeText(access, record, "revision", "0");
        book.addRecord(access, record);
        Contact carl = new AlbumManager(session).getContactList().getContactByEmail("carl@example.org");
        // The update carries the contact's key but is signed with an unrelated private key, so the
        // first name stays Carl.
        byte[] forged = CacheKeys.sign("id-carl", "Mallory", "", "carl@example.org", publicKey, 1, new SigningKeyPair().getPrivate());
        carl.update("id-carl", publicKey, "Mallory", "", "carl@example.org", 1, forged);
        assertEquals("Carl", carl.getFirstName());
        // Signed with the matching key at revision 1. A fresh AlbumManager then reads the new last
        // name, which shows that the update was stored.
        byte[] signed = CacheKeys.sign("id-carl", "Carl", "Cole", "carl@example.org", publicKey, 1, keys.getPrivate());
        carl.update("id-carl", publicKey, "Carl", "Cole", "carl@example.org", 1, signed);
        ContactList contacts = new AlbumManager(session).getContactList();
        assertEquals("Cole", contacts.getContactByEmail("carl@example.org").getLastName());
        // Revision 2 changes the email. A lookup by the new address finds the contact, and a
        // lookup by the old one returns null.
        signed = CacheKeys.sign("id-carl", "Carl", "Cole", "carl@example.net", publicKey, 2, keys.getPrivate());
        contacts.getContactByEmail("carl@example.org").update("id-carl", publicKey, "Carl", "Cole", "carl@example.net", 2, signed);
        assertEquals("Cole", contacts.getContactByEmail("carl@example.net").getLastName());
        assertNull(contacts.getContactByEmail("carl@example.org"));
    }
}
