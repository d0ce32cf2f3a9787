/*
 * Reads a vault file, which is a zip archive, and fills the owning BaseFile from it. The archive's
 * "base" entry is buffered, parsed as XML, and then turned into key settings, access entries and
 * record databases. load tries the main file first, then its ".bak" and ".bak.bak" copies.
 * parseBaseFile clears the vault cache before reading anything. A "disposed" element skips all
 * access and base elements. Each base element becomes a RecordDatabase, which is handed to the
 * vault only after its records and tombstones are read.
 */
package app.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import app.util.crypto.CryptoSettings;
import app.util.xml.XmlElement;
import app.util.xml.XmlParser;

public class BaseFileLoader {

    /**
     * The BaseFile that every parsed item is written into through its setters and put methods.
     */
    private BaseFile vault;
    /**
     * The main file path, taken from the vault once at construction; the backup paths are derived
     * from it.
     */
    private File file;

    protected BaseFileLoader(BaseFile vault) {
        this.vault = vault;
        file = vault.getFile();
    }

    /**
     * Backups are looked for in the same directory, so "data.vault" falls back to "data.vault.bak"
     * and then "data.vault.bak.bak". If all three fail, the exception from the main file is the
     * one that propagates, not a backup's.
     */
    protected void load() throws Exception {
        // falls back to the backup copies when the main file cannot be read
        try {
            loadFile(file);
            return;
        } catch (Exception failed) {
            try {
                loadFile(new File(file.getParentFile(),
                                  file.getName() + ".bak"));
                return;
            } catch (Exception failed1) {
                try {
                    loadFile(new File(file.getParentFile(),
                                      file.getName() + ".bak.bak"));
                    return;
                } catch (Exception failed2) {
                    throw failed;
                }
            }
        }
    }

    /**
     * Walks the zip entries in order and parses only the first entry named "base", skipping the
     * others. An archive without such an entry fails with a CryptoException, which lets load move
     * on to the next backup.
     */
    private void loadFile(File file) throws Exception {
        FileInputStream fin = null;
        ZipInputStream zin = null;
        ZipEntry ze = null;
        try {
            fin = new FileInputStream(file);
            zin = new ZipInputStream(fin);
            ze = zin.getNextEntry();
            while (ze != null) {
                if ("base".equals(ze.getName())) {
                    parseBaseFile(zin);
                    zin.close();
                    fin.close();
                    return;
                }
                ze = zin.getNextEntry();
            }
            throw new CryptoException("no base entry in " + file.getName(), 1);
        } finally {
            if (zin != null)
                zin.close();
            if (fin != null)
                fin.close();
        }
    }

    private void parseBaseFile(InputStream in) throws CryptoException {
        vault.clearCache();
        try {
            // ZipInputStream's read returns -1 at the end of the current entry, so this loop
            // gathers only the "base" entry's bytes into memory before any XML parsing starts.
            ByteArrayOutputStream chunks = new ByteArrayOutputStream ();
            int len = 0;
            byte[] buff = new byte[8192];
            do {
                len = in.read(buff);
                if (len > 0) {
                    chunks.write (buff, 0, len);
                }
            } while (len >= 0);

            chunks.close();

            XmlElement e =
                new XmlParser(chunks.toByteArray ())
                .parse().getRootElement();
            // The root element must be "basefile"; anything else is rejected before any vault
            // state beyond the cleared cache is set.
            if (!e.getName().equals("basefile"))
                throw new CryptoException("wrong XML tag name : "
                                          + e.getName(), 1);

            byte[] pbkey = e.getBytes("pbkey");

            // The vault-wide store settings are built from the root's "pbkey" bytes and set before
            // any child element is read.
            vault.setStore(new CryptoSettings(pbkey));

            Vector dtags = e.getChildren("disposed");
            // Only the first "disposed" element's signature is used. When one is present, no
            // access or base elements are read at all.
            if (dtags.size() > 0) {
                XmlElement dtag =
                    (XmlElement) (dtags.elementAt(0));
                byte[] disposed = dtag.getBytes("signature");
                vault.setDisposedSignature(disposed);
            } else {
                Vector atags = e.getChildren("access");
                int len2 = atags.size();
                for (int i = 0; i < len2; i++) {
                    XmlElement tag =
                        (XmlElement) (atags.elementAt(i));
                    readAccess(tag);
                }

                Vector btags = e.getChildren("base");
                len2 = btags.size();
                for (int i = 0; i < len2; i++) {
                    XmlElement tag =
                        (XmlElement) (btags.elementAt(i));
                    readBase(tag);
                }
            }
        } catch (Throwable thr) {
            // Every Throwable raised above, including parser or runtime errors from absent
            // attributes, leaves this method as a CryptoException wrapping the original.
            throw new CryptoException(thr, 1);
        }
    }

    private void readAccess(XmlElement tag) {
        String name = tag.getAttribute("name");
        String pwCheck = tag.getAttribute("pwcheck");
        byte[] pvkey = tag.getBytes("pvkey");
        byte[] signature = tag.getBytes("signature");
        FileAccess fa =
            new FileAccess(name, pwCheck, pvkey, signature);
        vault.putAccess(fa);
    }

    private void readBase(XmlElement tag) throws Exception {
        String name = tag.getAttribute("name");
        byte[] pbkey = tag.getBytes("pbkey");
        byte[] signature = tag.getBytes("signature");
        // Each base carries its own public key, separate from the vault-wide one set in
        // parseBaseFile.
        CryptoSettings publicKey = new CryptoSettings(pbkey);

        // The name is interned through StringPool, so bases, record types and field names with
        // equal text share one String instance.
        RecordDatabase db =
             new RecordDatabase(vault, StringPool.intern(name), publicKey,
                                signature);

        Vector atags = tag.getChildren("access");
        int al = atags.size();
        for (int i = 0; i < al; i++) {
            XmlElement atag = (XmlElement) (atags.elementAt(i));
            readBaseAccess(atag, db);
        }

        Vector ctags = tag.getChildren("content");
        int cl = ctags.size();
        // Exactly one "content" element is required; zero or two or more fail the whole load.
        if (cl == 0)
            throw new CryptoException("missing content tag in base", 1);
        if (cl > 1)
            throw new CryptoException("too many content tags in base", 1);
        Vector rtags = ((XmlElement)(ctags.elementAt(0))).getChildren("record");
        int rl = rtags.size();
        for (int i = 0; i < rl; i++) {
            XmlElement rtag = (XmlElement) (rtags.elementAt(i));
            readRecord(rtag, db);
        }

        Vector dtags = tag.getChildren("deleted");
        int dl = dtags.size();
        // The "deleted" block follows the same rule: exactly one is required, and its records
        // become tombstones rather than records.
        if (dl == 0)
            throw new CryptoException("missing content tag in base", 1);
        if (dl > 1)
            throw new CryptoException("too many content tags in base", 1);
        rtags = ((XmlElement)(dtags.elementAt(0))).getChildren("record");
        rl = rtags.size();
        for (int i = 0; i < rl; i++) {
            XmlElement rtag = (XmlElement) (rtags.elementAt(i));
            readDeleted(rtag, db);
        }

        // The base is registered only after all its parts parsed, so a failure above leaves it out
        // of the vault.
        vault.putBase(db);
    }

    private void readBaseAccess(XmlElement tag, RecordDatabase db) {
        String name = tag.getAttribute("name");
        String pwCheck = tag.getAttribute("pwcheck");
        byte[] ek = tag.getBytes("encryption_key");
        byte[] signature = tag.getBytes("signature");
        // "pvkey" is optional on base access entries. Its presence selects the BaseAccess
        // constructor that also takes a private key.
        if (tag.hasAttribute("pvkey")) {
            byte[] pvkey = tag.getBytes("pvkey");
            BaseAccess ba =
                new BaseAccess(name, pwCheck, ek, pvkey, signature);
            db.addEntry(ba);
        } else {
            BaseAccess ba =
                new BaseAccess(name, pwCheck, ek, signature);
            db.addEntry(ba);
        }
    }

    private void readRecord(XmlElement tag, RecordDatabase db) throws CryptoException {
        String uid = tag.getAttribute("uid");
        String type = tag.getAttribute("type");
        String revision = tag.getAttribute("revision");
        String history = tag.getAttribute("history");
        byte[] signature = tag.getBytes("signature");

        // A missing or non-numeric revision is silently read as 0, e.g. "7" gives 7 while "abc" or
        // an absent attribute gives 0.
        int rev = 0;
        try {
            rev = Integer.parseInt(revision);
        } catch (Exception ign) {

        }
        Database e =
            new Database(db, uid, StringPool.intern(type), rev,
                                   history, signature);
        // The record is put into the database before its fields are parsed; fields are then
        // attached to that same object.
        db.putRecord(e);

        Vector ftags = tag.getChildren("field");
        int fl = ftags.size();
        for (int i = 0; i < fl; i++) {
            XmlElement ftag = (XmlElement) (ftags.elementAt(i));
            readField(ftag, e);
        }

        // Plain "field" children are added first, then "datafield" children, so each kind keeps
        // its document order.
        ftags = tag.getChildren("datafield");
        fl = ftags.size();
        for (int i = 0; i < fl; i++) {
            XmlElement ftag = (XmlElement) (ftags.elementAt(i));
            readDataField(ftag, e);
        }
    }

    private void readDeleted(XmlElement tag, RecordDatabase db) throws CryptoException {
        String uid = tag.getAttribute("uid");
        byte[] signature = tag.getBytes("signature");

        DeletedRecord deleted =
            new DeletedRecord(uid, signature);
        db.putTombstone(deleted);
    }

    private void readField(XmlElement tag, Database e) throws CryptoException {
        String name = tag.getAttribute("name");
        // A plain field's value is the element's body bytes, unlike the other values here, which
        // are read as attributes.
        byte[] content = tag.getContent();

        e.addField(new Record(vault, StringPool.intern(name), content));
    }

    private void readDataField(XmlElement tag, Database e) throws
            CryptoException {
        String name = tag.getAttribute("name");
        byte[] digest = tag.getBytes("digest");
        String s = tag.getAttribute("size");
        int size = 0;
        // Size is optional: an absent attribute or an unparsable value leaves it at 0, e.g. "2048"
        // gives 2048.
        if (s != null)
            try {
                size = Integer.parseInt(s);
            } catch (Exception ign) {
            }

        e.addDataField(new DataField(vault,
                                                StringPool.intern(name),
                                                digest, size));
    }

}
