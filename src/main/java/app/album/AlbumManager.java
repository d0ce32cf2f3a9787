/*
 * Loads the user's albums from the album records of a session database and keeps the opened Album
 * objects in two lookup tables. The constructor sets up account, settings and contacts, registers
 * itself as a listener on the session root, then calls loadAlbums. loadAlbums creates one
 * AlbumLoader per album record and starts the owned ones before the shared ones; each loader calls
 * registerAlbum, which fills the tables. The remaining methods read those tables to build lists,
 * counts and sizes, while addAlbum writes new shared-album records and dispose unloads everything.
 */
package app.album;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;

import app.store.ChangeHandler;
import app.store.CryptoException;
import app.store.BaseFile;
import app.store.DatabaseEvent;
import app.store.DatabaseInfo;
import app.store.DatabaseSet;
import app.store.RecordDatabase;
import app.store.Transformer;
import app.gui.Icons;
import app.util.Base64;
import app.util.VectorUtil;
import app.util.crypto.CryptoUtil;
import base.util.i18n.Messages;

public class AlbumManager implements ChangeHandler
{
	private UserSession context;
	private RecordDatabase store;
	private Transformer session;
	private DatabaseSet recordFiles;
	
	private Account account;
	private ContactList contacts;
	private SettingsStore settings;

	/**
	 * albumsByUid maps an album's public id to its Album and decides which instance is kept;
	 * albumsByKey maps the album session's name to the same Album for getAlbum. Only registerAlbum
	 * fills them and dispose clears them.
	 */
	private Hashtable albumsByUid;
	private Hashtable albumsByKey;
	private Vector pendingAlbums;
	/**
	 * Public ids of every album record read by loadAlbums or written by addAlbum, used by addAlbum
	 * to avoid duplicate records.
	 */
	private Hashtable publicIds;
	
	
	public AlbumManager(UserSession context)
	{
		this.context = context;

		session = context.getAlbumsDb();
		account = new Account(this, context.getUser(), context.getUserDb());
		recordFiles = context.getStore();
		
		albumsByUid = new Hashtable();
		albumsByKey = new Hashtable();
		publicIds = new Hashtable();
		
		store = context.getAlbums();
		settings = new SettingsStore(context.getSettings(), context.getSettingsDb());
		contacts = new ContactList(this, context.getAddressbook(), context.getAddressbookDb());
		pendingAlbums = new Vector();
		context.getRoot().addListener(this);
		// loadAlbums runs last because it reads store and session, and the loaders it starts call
		// registerAlbum, which needs the tables created above.
		loadAlbums();
	}

	public BaseFile getSessionManager()
	{
		return context.getRoot();
	}
	
	private void loadAlbums()
	{
		try
		{
			Vector ownAlbums = new Vector();
			Vector publicAlbums = new Vector();
			// An exception while listing ends loading with nothing started, while an exception
			// while reading one record skips only that record.
			Enumeration enumeration = store.listRecords(session);
			while	(enumeration.hasMoreElements())
			{
				DatabaseInfo albumNode = (DatabaseInfo)enumeration.nextElement();
				// Only records whose token equals ALBUM are treated as albums; other record types
				// are passed over.
				if	(FieldNames.ALBUM.equals(albumNode.getToken()))
				{
					try
					{
						String albumId = store.readText(session, albumNode, FieldNames.ALBUM_ID);
						String albumPassword = store.readText(session, albumNode, FieldNames.ALBUM_PW);
						String publicId = store.readText(session, albumNode, FieldNames.ALBUM_PUBLIC_ID);
						String publicKey = store.readText(session, albumNode, FieldNames.ALBUM_PUBLIC_PW);
						String albumName = store.readText(session, albumNode, FieldNames.ALBUM_BASENAME);
						String passwordCheck = store.readText(session, albumNode, FieldNames.ALBUM_PWCHECK);

						AlbumLoader p = null;
						/* An own album id marks an album owned by this user. */
						if	(albumId != null && albumId.length() > 0)
						{
							// A record without a stored check value gets one now, a digest of the
							// album id and password, written back so later loads read it instead
							// of computing it again.
							if	(passwordCheck == null || passwordCheck.length() == 0)
							{
								passwordCheck = CryptoUtil.digest(albumId, albumPassword);
								store.writeText(session, albumNode, FieldNames.ALBUM_PWCHECK, passwordCheck);
							}
							p = new AlbumLoader(this, albumName, albumId, albumPassword, passwordCheck, albumNode, true);
							ownAlbums.addElement(p);
							/* Remember this album id so it is not double loaded. */
							publicIds.put(publicId, publicId);
							continue;
						}

						// A shared album has no own id, so the public id and public key serve both
						// for the digest and for the loader.
						if	(passwordCheck == null || passwordCheck.length() == 0)
						{
							passwordCheck = CryptoUtil.digest(publicId, publicKey);
							store.writeText(session, albumNode, FieldNames.ALBUM_PWCHECK, passwordCheck);
						}
						/* Albums owned by others are kept separately */
						/* so that owned albums are loaded first. */
						p = new AlbumLoader(this, albumName, publicId, publicKey, passwordCheck, albumNode, false);
						publicAlbums.addElement(p);
						publicIds.put(publicId, publicId);
					}
					catch (Exception ex)
					{
					}
				}
			}
			
			/* Load owned albums first. */
			for	(int i = 0; i < ownAlbums.size(); i++)
			{
				// start runs fetchAlbum on this thread, so every owned album is registered before
				// any shared one, and since registerAlbum keeps the first album per public id, an
				// owned copy wins over a shared copy.
				AlbumLoader p = (AlbumLoader)ownAlbums.elementAt(i);
				p.start();
			}
			for	(int i = 0; i < publicAlbums.size(); i++)
			{
				AlbumLoader p = (AlbumLoader)publicAlbums.elementAt(i);
				p.start();
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * The first Album registered for a public id is kept. A different instance with the same id is
	 * unloaded, and registering the same instance again changes nothing.
	 */
	protected synchronized void registerAlbum(Album album)
	{
		if	(!albumsByUid.containsKey(album.getInfo().getAlbumPublicId()))
		{
			albumsByUid.put(album.getInfo().getAlbumPublicId(), album);
			albumsByKey.put(album.getSession().getName(), album);
		}
		else
		{
			if	(album != albumsByUid.get(album.getInfo().getAlbumPublicId()))
				album.unload();
		}
	}
	
	public Icon getIcon()
	{
		return Icons.getInstance().getIcon("home", 24);
	}
	
	public String getTitle()
	{
		return Messages.getInstance().getText("tree.my_photo_library");
	}
	
	
	public ContactList getContactList()
	{
		return contacts;
	}
	
	public SettingsStore getSettings()
	{
		return settings;
	}
	
	public Account getAccount()
	{
		return account;
	}
	
	
	public Enumeration getAlbums()
	{
		return albumsByUid.elements();
	}
	
	public Album getAlbum(String name)
	{
		return (Album)albumsByKey.get(name); 
	}
	
	
	/**
	 * No event is handled, although the constructor registers this object on the session root and
	 * dispose removes it.
	 */
	public void onEvent(DatabaseEvent event)
	{
	}
	
	
	/**
	 * Asks each registered album's info to refresh its user data from the session.
	 */
	protected void releaseAlbums()
	{
		Enumeration enumeration = albumsByUid.elements();
		while	(enumeration.hasMoreElements())
		{
			Album n = (Album)enumeration.nextElement();
			n.getInfo().updateUserFromSession();
		}
	}
	
	public void addAlbum(String albumId, String albumKey, BaseFile albumStore)
	{
		try
		{
			// publicIds holds the ids of the records read by loadAlbums and written here.
			if	(!albumsByUid.containsKey(albumId) && !publicIds.containsKey(albumId))
			{
				// Skipped when the id is already registered or was seen by loadAlbums. The record
				// holds only public id, key and store name. loadAlbums computes the check value
				// the next time it reads the record, and nothing is registered here.
				DatabaseInfo albumNode = store.createRecord(session, FieldNames.ALBUM);
				store.writeText(session, albumNode, FieldNames.ALBUM_PUBLIC_ID, albumId);
				store.writeText(session, albumNode, FieldNames.ALBUM_PUBLIC_PW, albumKey);
				store.writeText(session, albumNode, FieldNames.ALBUM_BASENAME, albumStore.getName());
				store.addRecord(session, albumNode);
				// publicIds is updated last, so if any store call throws, the id stays unrecorded
				// and a later call tries again.
				publicIds.put(albumId, albumId);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	public Vector getPlaces()
	{
		Vector places = new Vector();
		Enumeration enumeration = albumsByUid.elements();
		while	(enumeration.hasMoreElements())
		{
			Album item = (Album)enumeration.nextElement();
			String n = item.getInfo().getPlace();
			// Collects each distinct non-empty place once; places.contains does the deduplication.
			if	(n != null && n.length() > 0 && !places.contains(n))
				VectorUtil.insert(n, places);
		}
		
		return places;
	}

	public Vector getAlbumLabels()
	{
		Vector recipientReport = new Vector();
		Vector localReport = new Vector();
		Hashtable albumLabels = new Hashtable();
		Enumeration enumeration = albumsByUid.elements();
		while	(enumeration.hasMoreElements())
		{
			Album item = (Album)enumeration.nextElement();
			String firstName = item.getInfo().getFirstName();
			String lastName = item.getInfo().getLastName();
			String email = item.getInfo().getEmail();
			if	(firstName == null || lastName == null || email == null || email.length() == 0)
				continue;
			
			// With first name F, last name L and email e the label is "F L <e>", one label per
			// email, the first album found for that email giving it.
			String labelName = firstName + " " + lastName + " <" + email + ">";
			if	(!albumLabels.containsKey(email))
			{
				VectorUtil.insert(labelName, recipientReport);
				albumLabels.put(email, labelName);
			}
		}
		
		Enumeration addressBookRecipients = contacts.getContacts();
		while	(addressBookRecipients.hasMoreElements())
		{
			Contact contactRecipient = (Contact)addressBookRecipients.nextElement();
			if	(!albumLabels.containsKey(contactRecipient.getEmail()))
			{
				String firstName = contactRecipient.getFirstName();
				String lastName = contactRecipient.getLastName();
				String email = contactRecipient.getEmail();
				String labelName = (firstName) + " " + (lastName) + " <" + (email) + ">";
				// A contact with both names empty appears as its bare email in localReport, which
				// is appended after all named entries.
				if	(firstName.length() == 0 && lastName.length() == 0)
				{
					VectorUtil.insert(email, localReport);
				}
				else
				{
					VectorUtil.insert(labelName, recipientReport);
				}
			}
		}
		
		/* Put local recipients at the end of the list. */
		for	(int i = 0; i < localReport.size(); i++)
			recipientReport.addElement(localReport.elementAt(i));
		
		return recipientReport;
	}

	public void dispose()
	{
		context.getRoot().removeListener(this);
		contacts.unregister();
		
		// Every album is unloaded and both tables are cleared; publicIds keeps its entries.
		Enumeration enumeration = albumsByUid.elements();
		while	(enumeration.hasMoreElements())
		{
			Album n = (Album)enumeration.nextElement();
			n.unload();
		}
		
		albumsByUid.clear();
		albumsByKey.clear();
	}

	public Vector getAlbumDescriptions()
	{
		Vector recipientReport = new Vector();
		Hashtable albumLabels = new Hashtable();
		Enumeration enumeration = albumsByUid.elements();
		while	(enumeration.hasMoreElements())
		{
			Album item = (Album)enumeration.nextElement();
			String firstName = item.getInfo().getFirstName();
			String lastName = item.getInfo().getLastName();
			String email = item.getInfo().getEmail();
			String userId = item.getInfo().getUserId();
			if	(userId == null || firstName == null || lastName == null || email == null || email.length() == 0)
				continue;
			
			// Labels take the form "F L (e)" and are deduplicated by user id, not by email, and an
			// album without a user id is skipped.
			String labelName = (firstName) + " " + (lastName) + " (" + (email) + ")";
			if	(!albumLabels.containsKey(userId))
			{
				VectorUtil.insert(labelName, recipientReport);
				albumLabels.put(userId, labelName);
			}
		}
		
		return recipientReport;
	}
	
	public int getAlbumCount()
	{
		return albumsByUid.size();
	}

	public long getTotalSize()
	{
		long totalSize = 0L;
		Enumeration enumeration = getAlbums();
		while	(enumeration.hasMoreElements())
		{
			Album album = (Album)enumeration.nextElement();
			totalSize += album.getTotalSize();
		}
		
		return totalSize;
	}
	
	public long getDataSize()
	{
		// Adds up the Base64 text lengths of the stored user record data and of the key bytes.
		return Base64.encodedLength(context.getUser().findRecord(context.getUserDb(), "user").getData()) + Base64.encodedLength(getKeyBytes());
	}

	public String getUserName()
	{
		return context.getLogin();
	}
	
	public byte[] getKeyBytes()
	{
		return context.getKeyBytes();
	}
	
	public void saveSession()
	{
		// Writes the root file only while a key is set; a CryptoException leaves it unwritten
		// without notice.
		if	(context.getKey() != null)
		{
			try
			{
				context.getRoot().writeFile();
			}
			catch (CryptoException ex)
			{
			}
		}
	}
}
