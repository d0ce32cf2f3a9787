/*
 * Saves a BaseFile as a zip with a single entry named "base" that holds UTF-8 XML. The root
 * carries the store's public key and contains either the disposal proof alone or every file access
 * followed by every base. Each base holds its own accesses, records with fields and data fields,
 * and deleted-record tombstones. Binary values are written as Base64, and access and base names go
 * through escape.
 */
package app.store;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util.Base64;

public class DatabaseWriter {
	
	private BaseFile database;
	
	private File file;

	protected DatabaseWriter(BaseFile database) {
		super();
		this.database = database;
		this.file = database.getFile();
	}

	/**
	 * Returns with nothing written, and no backup rotation, for a deleted file or one without
	 * store bytes. The rotation and the write both run under the BaseFile's lock, which writeBase
	 * takes again reentrantly.
	 */
	protected void save() throws CryptoException {
		if (database.isDeleted()) {
			return;
		}
		synchronized(database) {
			if (database.getStoreBytes() == null) {
				return;
			}
			File bak = new File(file.getParentFile(), file.getName() + ".bak");
			File bak2 = new File(file.getParentFile(), file.getName() + ".bak.bak");
			if (file.exists()) {
				if (bak2.exists()) {
					bak2.delete();
				}
				// Create a backup of the old database
				if (bak.exists()) {
					bak.renameTo(bak2);
				}
				// The current file becomes .bak before a new one is opened, so if the write fails
				// the previous content is still on disk under that name.
				file.renameTo(bak);
				bak2.delete();
			}
			try {
				FileOutputStream fout = new FileOutputStream(file);
				ZipOutputStream zip = new ZipOutputStream(fout);
				ZipEntry entry = new ZipEntry("base");
				zip.putNextEntry(entry);
				BufferedOutputStream bout = new BufferedOutputStream(zip);
				PrintWriter out = new PrintWriter(new OutputStreamWriter(bout, StandardCharsets.UTF_8));
				writeDocument(out);
				out.flush();
				bout.flush();
				// Closing the writer also finishes the zip entry and the zip stream.
				out.close();
				bout.close();
				fout.close();
			} catch (Exception e) {
				throw new CryptoException(e, 1);
			}
		}
	}

	/**
	 * Returns right after the XML declaration when the store bytes are null, which save already
	 * rules out before calling.
	 */
	protected void writeDocument(PrintWriter out) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println();
		byte[] storeData = database.getStoreBytes();
		if (storeData == null) {
			return;
		}
		String pbkey = Base64.encode(storeData);
		out.println("<basefile pbkey=\"" + pbkey + "\">");

		// A disposed file writes only its proof; accesses and bases are left out of the document.
		if (database.isDisposed()) {
			out.println("  <disposed signature=\"" + Base64.encode(database.getDisposedSignature()) + "\"/>");
		} else {
			Enumeration accesses = database.getAccesses();
			while (accesses.hasMoreElements()) {
				FileAccess access = (FileAccess) accesses.nextElement();
				writeAccess(access, out);
			}
	
			Enumeration dbs = database.getBases();
			while (dbs.hasMoreElements()) {
				RecordDatabase rdb = (RecordDatabase) dbs.nextElement();
				writeBase(rdb, out);
			}
		}
		out.println("</basefile>");
	}
	
	private void writeAccess(FileAccess access, PrintWriter out) {
		String name = access.getName();
		String pwc = access.getPasswordCheck();
		String pvkey = Base64.encode(access.getKey());
		String signature = Base64.encode(access.getSignature());
		out.println("  <access name=\"" + escape(name) + "\" pwcheck=\"" + pwc + "\" pvkey=\"" + pvkey + "\" signature=\"" + signature + "\"/>");
	}
	
	private void writeBase(RecordDatabase rdb, PrintWriter out) {
		synchronized(database) {
			String name = rdb.getName();
			String pbkey = Base64.encode(rdb.getCrypto().toBytes());
			String signature = Base64.encode(rdb.getSignature());
			out.println("  <base name=\"" + escape(name) + "\" pbkey=\"" + pbkey +"\" signature=\"" + signature + "\">");
			Enumeration entries = rdb.getEntries();
			while (entries.hasMoreElements()) {
				BaseAccess entry = (BaseAccess) entries.nextElement();
				writeBaseAccess(entry, out);
			}
			out.println("    <content>");
			
			Enumeration records = rdb.getRecords();
	
			while (records.hasMoreElements()) {
			    Database record = (Database) records.nextElement();
			    writeRecord(record, out);
			}
			out.println("    </content>");
			out.println("    <deleted>");
			Enumeration tombstones = rdb.getTombstones();
			while (tombstones.hasMoreElements()) {
			    DeletedRecord deleted = (DeletedRecord)tombstones.nextElement();
			    writeDeletedRecord(deleted, out);
			}
			out.println("    </deleted>");
			out.println("  </base>");
		}
	}
	
	/**
	 * The pvkey attribute is written only when the access has a private key, matching the optional
	 * part of BaseAccess.describe.
	 */
	private void writeBaseAccess(BaseAccess entry, PrintWriter out) {
        String name = entry.getName();
        String pwc = entry.getPwCheck();
        String key = Base64.encode(entry.getEncryptionKey());
        byte[] privKeyBytes = entry.getPvKey();
        String signature = Base64.encode(entry.getSignature());
        if (privKeyBytes != null) {
            String pvkey = Base64.encode(privKeyBytes);
            out.println("    <access name=\"" + escape(name) + "\" pwcheck=\"" + pwc + "\" encryption_key=\"" + key + "\" pvkey=\""
                + pvkey + "\" signature=\"" + signature + "\"/>");
        } else {
            out.println("    <access name=\"" + escape(name) + "\" pwcheck=\"" + pwc + "\" encryption_key=\"" + key + "\" signature=\""
                + signature + "\"/>");
        }
	}
	
	/**
	 * The record's data goes into the signature attribute. Plain fields are written before data
	 * fields.
	 */
	private void writeRecord(Database record, PrintWriter out) {
        String uid = record.getName();
        String type = record.getToken();
        int revision = record.getRevision();
        String history = record.getHistory();
        String signature = Base64.encode(record.getData());
        out.println("      <record uid=\"" + uid + "\" type=\"" + type + "\" revision=\"" + revision + "\" history=\"" + history
            + "\" signature=\"" + signature + "\">");
        Enumeration fields = record.listFields();
        while (fields.hasMoreElements()) {
            Record field = (Record) fields.nextElement();
            writeField(field, out);
        }
        Enumeration records = record.listDataFields();
        while (records.hasMoreElements()) {
        	DataField datafield = (DataField)records.nextElement();
            writeDataField(datafield, out);
        }
        out.println("      </record>");
	}

	private void writeDeletedRecord(DeletedRecord record, PrintWriter out) {
        String uid = record.getName();
        String signature = Base64.encode(record.getSignature());
        out.println("      <record uid=\"" + uid + "\" signature=\"" + signature + "\"/>");
	}
	
	private void writeField(Record field, PrintWriter out) {
        String name = field.getName();
        String text = Base64.encode(field.getData());
        out.println("        <field name=\"" + name + "\">" + text + "</field>");
	}

	private void writeDataField(DataField field, PrintWriter out) {
        String name = field.getName();
        String digest = Base64.encode(field.getDigest());
        int size = field.getSize();
        out.println("        <datafield name=\"" + name + "\" digest=\"" + digest + "\" size=\"" + size + "\"/>");
    }

	/** The text with the characters XML gives a meaning to written as entities, for an attribute value. */
	static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
}
