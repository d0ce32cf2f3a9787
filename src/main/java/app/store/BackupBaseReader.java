/*
 * Reads the vault's own file as a zip, parses the entry named "base" as XML, and hands each base
 * element to refill. For a base already in memory, refill replaces its crypto with the stored
 * public key, re-adds its accesses, and re-adds text fields to records that still exist, then
 * commits. Bases and records that are not already loaded are skipped, never created.
 */
package app.store;

import java.io.FileInputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.util.crypto.CryptoSettings;
import app.util.xml.XmlElement;
import app.util.xml.XmlParser;

/**
 * Refills the live bases of a file after an idle lock: their keys, accesses and text fields.
 */
public class BackupBaseReader {
	private BaseFile vault;

	public BackupBaseReader(BaseFile vault) {
		this.vault = vault;
	}

	public void loadBaseFile() throws Exception {
		// The stream is closed in finally even when parsing fails; the exception still propagates,
		// and BaseFile.unlock ignores it.
		ZipInputStream zin = new ZipInputStream(new FileInputStream(vault.getFile()));
		try {
			for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
				if ("base".equals(ze.getName())) {
					Vector btags = new XmlParser(zin.readAllBytes()).parse().getRootElement().getChildren("base");
					for (int i = 0; i < btags.size(); i++) {
						refill((XmlElement) btags.elementAt(i));
					}
				}
			}
		} finally {
			zin.close();
		}
	}

	private void refill(XmlElement tag) throws Exception {
		RecordDatabase db = vault.getBase(tag.getAttribute("name"));
		if (db == null)
			return;
		db.setCrypto(new CryptoSettings(tag.getBytes("pbkey")));
		Vector atags = tag.getChildren("access");
		for (int i = 0; i < atags.size(); i++) {
			XmlElement a = (XmlElement) atags.elementAt(i);
			// The private key is optional, so an access without a pvkey attribute gets null.
			byte[] pvkey = a.hasAttribute("pvkey") ? a.getBytes("pvkey") : null;
			db.addEntry(new BaseAccess(a.getAttribute("name"), a.getAttribute("pwcheck"), a.getBytes("encryption_key"), pvkey, a.getBytes("signature")));
		}
		Vector ctags = tag.getChildren("content");
		// Records are read only when there is exactly one content element; with none or several,
		// no fields are refilled.
		Vector rtags = ctags.size() == 1 ? ((XmlElement) ctags.elementAt(0)).getChildren("record") : new Vector();
		for (int i = 0; i < rtags.size(); i++) {
			XmlElement r = (XmlElement) rtags.elementAt(i);
			Database rec = db.getRecord(r.getAttribute("uid"));
			Vector ftags = r.getChildren("field");
			// A null record means the uid is unknown to the base, so its fields are skipped.
			for (int j = 0; rec != null && j < ftags.size(); j++) {
				XmlElement f = (XmlElement) ftags.elementAt(j);
				rec.addField(new Record(vault, StringPool.intern(f.getAttribute("name")), f.getContent()));
			}
		}
		db.commit();
	}
}
