/*
 * Tests the record store. setUp opens a store file under an admin password, creates a "photos"
 * base owned by alice and adds one record with a plain title and an encrypted thumbnail. Each test
 * works through the open objects or reopens the same file, which reads back only what was saved.
 * The tests cover access rights, encrypted and verified fields, deletion tombstones, blob damage,
 * backups, name escaping and summary parsing, while a listener records each store event type in
 * order.
 */
package app.store;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.util.Base64;
import app.util.crypto.CryptoUtil;

public class StoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final char[] PW = "secret1".toCharArray();
	private File file;
	private BaseFile db;
	private RecordDatabase photos;
	private Transformer owner;
	private DatabaseInfo rec;
	/**
	 * Filled by the listener with each event's type as an Integer, in arrival order, so tests can
	 * compare it as a list.
	 */
	private final Vector events = new Vector();
	private final byte[] thumb = "thumb bytes".getBytes();

	@Before
	public void setUp() throws Exception {
		file = new File(tmp.getRoot(), "user.db");
		// Opened under the admin user, whose unlocked key source is then needed to create bases.
		db = BaseFile.open(file, "admin", PW, "user.db");
		db.addListener(e -> events.addElement(Integer.valueOf(e.getType())));
		KeySource keys = db.unlockAccess("admin", PW);
		photos = db.createBase(keys, "photos", "alice", PW);
		owner = photos.openAccess("alice", PW);
		rec = photos.createRecord(owner, "photo");
		photos.writeText(owner, rec, "title", "Hello");
		photos.writeEncrypted(owner, rec, "thumb", thumb);
		photos.addRecord(owner, rec);
	}

	/**
	 * A new BaseFile over the same path, so results come from the saved file rather than from
	 * objects in memory.
	 */
	private BaseFile reopen() throws Exception {
		return new BaseFile(file, "user.db");
	}

	@Test
	public void recordsSurviveReopen() throws Exception {
		File image = tmp.newFile("image.jpg");
		Files.write(image.toPath(), "jpeg data".getBytes());
		photos.importFile(owner, rec, "image", image);
		KeySource keys = db.unlockAccess("admin", PW);
		RecordDatabase pub = db.createBaseWithAccess(keys, "public", "alice", PW);
		// The public base is opened with a key digested from alice's name and password, instead of
		// by password.
		Transformer pubOwner = pub.openAccessByKey("alice", PW, CryptoUtil.digest("alice", "secret1"));
		DatabaseInfo info = pub.createRecord(pubOwner, "info");
		pub.addRecord(pubOwner, info);
		pub.writeText(pubOwner, info, "name", "Album");
		// The events only need to include these types, not in this order and not exclusively.
		assertTrue(events.containsAll(java.util.Arrays.asList(1, 10, 20, 21)));

		BaseFile db2 = reopen();
		RecordDatabase photos2 = db2.getBase("photos");
		Transformer t = photos2.openAccess("alice", PW);
		assertFalse(t.isReadOnly());
		DatabaseInfo r = photos2.findRecord(t, "photo");
		assertEquals(rec.getName(), r.getName());
		assertEquals("Hello", photos2.readText(t, r, "title"));
		assertArrayEquals(thumb, photos2.readDecrypted(t, r, "thumb"));
		// The stored image bytes must not contain the plain text, while decryptToFile must restore
		// it.
		assertFalse(new String(photos2.readVerified(r, "image")).contains("jpeg data"));
		File out = tmp.newFile("out.jpg");
		assertTrue(photos2.decryptToFile(t, r, "image", out));
		assertEquals("jpeg data", new String(Files.readAllBytes(out.toPath())));

		RecordDatabase pub2 = db2.getBase("public");
		// The public base can be read through its default access with no password.
		Transformer reader = pub2.getDefaultAccess();
		assertEquals("Album", pub2.readText(reader, pub2.findRecord(reader, "info"), "name"));
	}

	@Test
	public void wrongPasswordOpensNothing() throws Exception {
		BaseFile db2 = reopen();
		char[] wrong = "wrong".toCharArray();
		assertNull(db2.unlockAccess("admin", wrong));
		assertNull(db2.getBase("photos").openAccess("alice", wrong));
		// admin can unlock the store file but has no access to the photos base, so nothing is
		// opened.
		assertNull(db2.getBase("photos").openAccess("admin", PW));
		assertNotNull(db2.unlockAccess("admin", PW));
	}

	@Test
	public void storedEntriesGiveReadOnlyOrWritableAccess() throws Exception {
		photos.storeEntry(owner, "bob", "bobpw".toCharArray(), true);
		photos.storeEntry(owner, "carol", "carolpw".toCharArray(), false);
		// alice already has an access, and storing a read-only one for her must not replace the
		// writable first entry.
		photos.storeEntry(owner, "alice", PW, true);
		RecordDatabase photos2 = reopen().getBase("photos");
		DatabaseInfo r = photos2.getRecord(rec.getName());

		Transformer bob = photos2.openAccess("bob", "bobpw".toCharArray());
		assertTrue(bob.isReadOnly());
		assertEquals("Hello", photos2.readText(bob, r, "title"));
		// Each write or delete through a read-only access must throw CryptoException, and the
		// record must survive.
		try {
			photos2.writeText(bob, r, "title", "changed");
			fail("read-only access wrote");
		} catch (CryptoException expected) {
		}
		try {
			photos2.writeEncrypted(bob, r, "thumb", new byte[3]);
			fail("read-only access wrote");
		} catch (CryptoException expected) {
		}
		try {
			photos2.deleteRecord(bob, r);
			fail("read-only access deleted");
		} catch (CryptoException expected) {
		}
		assertNotNull(photos2.getRecord(rec.getName()));

		assertFalse("first entry wins", photos2.openAccess("alice", PW).isReadOnly());
		Transformer carol = photos2.openAccess("carol", "carolpw".toCharArray());
		photos2.writeText(carol, r, "title", "By Carol");
		// Reopening shows that carol's write was saved to the file.
		RecordDatabase photos3 = reopen().getBase("photos");
		assertEquals("By Carol", photos3.readText(photos3.openAccess("alice", PW), photos3.getRecord(rec.getName()), "title"));
	}

	@Test
	public void deletedRecordLeavesSignedTombstone() throws Exception {
		events.clear();
		photos.deleteRecord(owner, rec);
		// Deleting produces exactly two events, 11 then 12.
		assertEquals(java.util.Arrays.asList(11, 12), events);
		assertNull(photos.getRecord(rec.getName()));

		RecordDatabase photos2 = reopen().getBase("photos");
		assertNull(photos2.getRecord(rec.getName()));
		assertTrue(photos2.hasTombstone(rec.getName()));
		byte[] sig = photos2.getTombstone(rec.getName()).getSignature();
		// The tombstone is a signature over the record name followed by "deleted", checked with
		// the base's own crypto.
		assertTrue(photos2.getCrypto().verify(rec.getName() + "deleted", sig));
	}

	/**
	 * Finds a field's blob in the record's folder beside the store file, by a file name starting
	 * with the label and a dot. Returns null if none matches.
	 */
	private File blob(String label) {
		File dir = new File(tmp.getRoot(), "user.db.store/photos/" + rec.getName());
		for (File f : dir.listFiles())
			if (f.getName().startsWith(label + ".")) return f;
		return null;
	}

	@Test
	public void dataFieldIsValidOnlyWithItsBlob() throws Exception {
		photos.writeEncrypted(owner, rec, "screen.jpg", thumb);
		// Pruning must not drop the blob of a field that was just written.
		db.pruneBases();
		assertArrayEquals(thumb, photos.readDecrypted(owner, rec, "screen.jpg"));
		assertTrue(reopen().getBase("photos").isFieldValid(rec, "thumb"));

		RandomAccessFile raf = new RandomAccessFile(blob("thumb"), "rw");
		// Flips the lowest bit of the byte at offset 20 in the thumb blob.
		raf.seek(20);
		raf.write(raf.read() ^ 1);
		raf.close();
		RecordDatabase photos2 = reopen().getBase("photos");
		DatabaseInfo r = photos2.getRecord(rec.getName());
		// The flipped byte alone does not make the field invalid; only after repairField does it
		// read as invalid.
		assertTrue(photos2.isFieldValid(r, "thumb"));
		photos2.repairField(r, "thumb");
		assertFalse(photos2.isFieldValid(r, "thumb"));

		// Writing the field again gives a fresh blob, which is then cut to 5 bytes. Both a
		// truncated and a missing blob make the field invalid.
		photos.writeEncrypted(owner, rec, "thumb", thumb);
		new RandomAccessFile(blob("thumb"), "rw").setLength(5);
		assertFalse(reopen().getBase("photos").isFieldValid(rec, "thumb"));
		assertTrue(blob("thumb").delete());
		assertFalse(reopen().getBase("photos").isFieldValid(rec, "thumb"));
	}

	@Test
	public void secondSaveKeepsBackup() throws Exception {
		File bak = new File(tmp.getRoot(), "user.db.bak");
		File other = new File(tmp.getRoot(), "other.db");
		BaseFile.open(other, "admin", PW, "other.db");
		// other.db was only opened and has no backup. user.db, changed by setUp after opening, has
		// one that unlocks with the admin password and holds photos.
		assertFalse(new File(tmp.getRoot(), "other.db.bak").exists());
		assertTrue(bak.exists());
		BaseFile old = new BaseFile(bak, "user.db");
		assertNotNull(old.unlockAccess("admin", PW));
		assertNotNull(old.getBase("photos"));

		// Even with the main file overwritten by bytes that are not a zip, reopening must still
		// find photos.
		Files.write(file.toPath(), "not a zip".getBytes());
		assertNotNull(reopen().getBase("photos"));
	}

	@Test
	public void addedRecordCountsInSize() throws Exception {
		DatabaseInfo r2 = photos.createRecord(owner, "photo");
		photos.writeEncrypted(owner, r2, "thumb", thumb);
		// Size is taken after the thumb is written but before the record is added, so the checked
		// growth comes from addRecord.
		long size = photos.getSize();
		photos.addRecord(owner, r2);
		assertTrue(photos.getSize() > size);
	}

	@Test
	public void namesWithXmlCharactersAreWrittenAndReadBack() throws Exception {
		// The name holds characters that XML must escape: an ampersand, quotes and angle brackets.
		String name = "Tom & \"Jerry\" <1>";
		db.createBase(db.unlockAccess("admin", PW), name, "alice", PW);
		assertNotNull(reopen().getBase(name));

		File other = new File(tmp.getRoot(), "written.db");
		byte[] pub = db.getStoreBytes();
		// The writer gets the open store's bytes through a nested lambda. It writes one base, with
		// the photos crypto and signature, into a zip entry named "base".
		BaseFileWriter writer = new BaseFileWriter(() -> () -> pub);
		writer.addBase(name, Base64.encode(photos.getCrypto().toBytes()), Base64.encode(photos.getSignature()));
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other));
		zip.putNextEntry(new ZipEntry("base"));
		writer.write(zip);
		assertNotNull(new BaseFile(other, "written.db").getBase(name));
	}

	@Test
	public void summaryAsksForBaseAccessesOnlyInTheirBase() throws Exception {
		Vector calls = new Vector();
		// A proxy takes the place of the request writer and records each call as its method name
		// followed by its argument list.
		ContentRequestWriter sink = (ContentRequestWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {ContentRequestWriter.class}, (p, m, a) -> calls.add(m.getName() + java.util.Arrays.asList(a)));
		// The summary names the store by its public bytes in Base64 and lists one photos base with
		// a bob access and empty content and deleted parts.
		String summary = "<content_summary pbkey='" + Base64.encode(db.getStoreBytes()) + "'><base name='photos'>"
				+ "<access name='bob' pwcheck='new-check'/><content/><deleted/></base></content_summary>";
		new SummaryParser(db, sink).parse(new ByteArrayInputStream(summary.getBytes()));
		// Exactly two calls must be made: the base once, then bob's access with its check value,
		// and nothing for the empty parts.
		assertEquals(java.util.Arrays.asList("addBase[photos]", "addBaseAccess[photos, bob, new-check]"), calls);
	}
}
