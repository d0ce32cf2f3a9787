/*
 * Reads a "content_summary" XML document and compares it with the local BaseFile to tell the
 * ContentRequestWriter which access entries, bases, records and tombstones to request. parse
 * checks the root tag and public key, and stops after setDisposed when a disposed element exists.
 * Otherwise it handles the root's own access entries and then each base. applyBase requests the
 * base name and checks its access entries, records and deleted records against the local
 * RecordDatabase. When getBase yields null, every entry of that base is requested.
 */
package app.store;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.Base64;
import app.util.Bytes;

/**
 * Parse a database summary
 */
public class SummaryParser {
	private BaseFile context;
	private ContentRequestWriter sink;

	public SummaryParser(BaseFile context, ContentRequestWriter sink) {
		this.context=context;
		this.sink=sink;
	}

	public void parse(InputStream source) throws CryptoException {
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();

		try {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc=builder.parse(source);
			Element e=doc.getDocumentElement();
			if (!"content_summary".equals(e.getTagName())) {
				throw new CryptoException("wrong XML tag name : "+e.getTagName(), 1);
			}

			// validate public key
			byte[] pbKey=Base64.decode(e.getAttribute("pbkey"));
			// The key check is skipped when no local store bytes exist yet. Otherwise a mismatch
			// aborts before anything reaches the sink.
			if (context.getStoreBytes()!=null) {
				if (!Bytes.equal(context.getStoreBytes(), pbKey)) {
					throw new CryptoException("Wrong public key", 1);
				}
			}

			// check disposed flag
			NodeList nl0=e.getElementsByTagName("disposed");
			int n0=nl0.getLength();
			// Only the presence of a disposed element matters; its content is ignored and no
			// access entries or bases are processed.
			if (n0>0) {
				sink.setDisposed(true);
				return;
			}

			// access keys: only the root's own, not those inside the bases
			NodeList nl1=e.getElementsByTagName("access");
			for (int i=0, n=nl1.getLength(); i<n; i++) {
				// getElementsByTagName searches all descendants, so the parent check excludes
				// access elements nested inside base elements, which applyBaseAccess handles
				// instead.
				if (nl1.item(i).getParentNode()==e) applyAccess((Element)nl1.item(i));
			}

			// bases
			NodeList nl2=e.getElementsByTagName("base");
			for (int i=0, n=nl2.getLength(); i<n; i++) {
				applyBase((Element)nl2.item(i));
			}
		} catch (Throwable t) {
			throw new CryptoException(t, 1);
		}
	}

	/**
	 * Apply a global access entry.
	 */
	private void applyAccess(Element e) {
		String name=e.getAttribute("name");
		String pwCheck=e.getAttribute("pwcheck");

		// A root access entry is requested only when context has no access for its pwcheck value.
		if (!context.hasAccess(pwCheck)) {
			sink.addAccess(name, pwCheck);
		}
	}

	/**
	 * Apply a base
	 */
	private void applyBase(Element e) throws Exception {
		String name=e.getAttribute("name");

		// get the current base
		RecordDatabase b=context.getBase(name);

		// add the base to the request
		sink.addBase(name);

		NodeList nl1=e.getElementsByTagName("access");
		for (int i=0, n=nl1.getLength(); i<n; i++) {
			applyBaseAccess((Element)nl1.item(i), name, b);
		}

		// process records
		NodeList nlr0=e.getElementsByTagName("content");
		// A base needs exactly one content element and one deleted element; zero or several abort
		// the whole parse.
		int nr0=nlr0.getLength();
		if (nr0==0) {
			throw new CryptoException("missing content tag in base", 1);
		}
		if (nr0>1) {
			throw new CryptoException("too many content tags in base", 1);
		}

		NodeList nlr1=((Element)nlr0.item(0)).getElementsByTagName("record");
		for (int i=0, n=nlr1.getLength(); i<n; i++) {
			applyRecord((Element)nlr1.item(i), name, b);
		}

		// process tombstones
		NodeList nld0=e.getElementsByTagName("deleted");
		int nd0=nld0.getLength();
		if (nd0==0) {
			throw new CryptoException("missing content tag in base", 1);
		}
		if (nd0>1) {
			throw new CryptoException("too many content tags in base", 1);
		}

		NodeList nld1=((Element)nld0.item(0)).getElementsByTagName("record");
		for (int i=0, n=nld1.getLength(); i<n; i++) {
			applyDeleted((Element)nld1.item(i), name, b);
		}
	}

	private void applyBaseAccess(Element e, String baseName, RecordDatabase base) {
		String name=e.getAttribute("name");
		String pwCheck=e.getAttribute("pwcheck");

		if (base==null) {
			sink.addBaseAccess(baseName, name, pwCheck);
		} else {
			if (!base.containsEntry(pwCheck)) {
				sink.addBaseAccess(baseName, name, pwCheck);
			}
		}
	}

	private void applyRecord(Element e, String baseName, RecordDatabase base) throws CryptoException {
		String uid=e.getAttribute("uid");
		String revisionString=e.getAttribute("revision");
		String signatureString=e.getAttribute("signature");
		byte[] signature=Base64.decode(signatureString);

		// An empty or unparseable revision counts as 0. Such a record is requested only when it is
		// missing locally, or when the local copy is also revision 0 with a different signature.
		int revision=0;
		try {
			revision=Integer.parseInt(revisionString);
		} catch (Exception x) {}

		// present tombstones take precedence
		if (base!=null) {
			// A local tombstone wins over a remote record with the same uid, so that record is not
			// requested.
			if (base.hasTombstone(uid)) {
				return;
			}
		}

		Database record=null;
		if (base!=null) {
			record=base.getRecord(uid);
		}
		// Remote revision 5 against local 4 is requested; 5 against 5 only when the signatures
		// differ; 5 against 6 is skipped.
		if (record!=null) {
			if (revision > record.getRevision()) {
				// newer version
				sink.addBaseRecord(baseName, uid);
			} else if (revision == record.getRevision()) {
				// same version, but is it the same signature?
				if (!Bytes.equal(signature, record.getData())) {
					sink.addBaseRecord(baseName, uid);
				}
			}
		} else {
			// missing
			sink.addBaseRecord(baseName, uid);
		}
	}

	/**
	 * Request a deleted record whose tombstone is missing or differs
	 */
	private void applyDeleted(Element e, String baseName, RecordDatabase base) throws CryptoException {
		String uid=e.getAttribute("uid");
		String signatureString=e.getAttribute("signature");

		byte[] signature=Base64.decode(signatureString);

		TombstoneEntry entry=null;
		if (base!=null) {
			entry=base.getTombstone(uid);
		}
		if (entry!=null) {
			// tombstone already existing, check that it is the same
			if (!Bytes.equal(signature, entry.getSignature())) {
				// duplicate but different tombstones
				sink.addBaseDeleted(baseName, uid);
			}
		} else {
			// missing
			sink.addBaseDeleted(baseName, uid);
		}
	}
}
