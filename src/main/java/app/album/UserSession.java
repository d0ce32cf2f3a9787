package app.album;

import app.store.CryptoException;
import app.store.BaseFile;
import app.store.DatabaseSet;
import app.store.KeySource;
import app.store.RecordDatabase;
import app.store.Transformer;

/**
 * A local account opened with its login and password: the account's record file in the set and its
 * bases "user", "albums", "settings" and "addressbook", each with the access of that login.
 */
public class UserSession
{
	private DatabaseSet store;
	private BaseFile root;
	private String userId;
	private String login;
	private KeySource key;
	private RecordDatabase user, albums, settings, addressbook;
	private Transformer userDb, albumsDb, settingsDb, addressbookDb;

	/** Fails when the set holds no such file or the password opens none of its bases. */
	public UserSession(DatabaseSet store, String userId, String login, char[] password) throws CryptoException
	{
		this.store = store;
		this.userId = userId;
		this.login = login;
		root = store.get(userId);
		if	(root == null)
			throw new CryptoException("No record file " + userId, 2);
		user = base("user");
		albums = base("albums");
		settings = base("settings");
		addressbook = base("addressbook");
		userDb = open(user, password);
		albumsDb = open(albums, password);
		settingsDb = open(settings, password);
		addressbookDb = open(addressbook, password);
		key = root.unlockAccess(login, password);
	}

	private RecordDatabase base(String name) throws CryptoException
	{
		RecordDatabase base = root.getBase(name);
		if	(base == null)
			throw new CryptoException("No base " + name + " in " + userId, 2);
		return base;
	}

	private Transformer open(RecordDatabase base, char[] password) throws CryptoException
	{
		Transformer access = base.openAccess(login, password);
		if	(access == null)
			throw new CryptoException("Wrong password for " + login, 2);
		return access;
	}

	public DatabaseSet getStore()
	{
		return store;
	}

	public BaseFile getRoot()
	{
		return root;
	}

	public String getLogin()
	{
		return login;
	}

	/** The file's private key as this login unlocks it, or null. */
	public KeySource getKey()
	{
		return key;
	}

	/** The encoded private key; empty without one. */
	public byte[] getKeyBytes()
	{
		try
		{
			return (key == null) ? new byte[0] : key.readRaw();
		}
		catch (Exception ex)
		{
			return new byte[0];
		}
	}

	/** The access to the albums base. */
	public Transformer getAlbumsDb()
	{
		return albumsDb;
	}

	public RecordDatabase getAlbums()
	{
		return albums;
	}

	public RecordDatabase getUser()
	{
		return user;
	}

	public Transformer getUserDb()
	{
		return userDb;
	}

	public RecordDatabase getSettings()
	{
		return settings;
	}

	public Transformer getSettingsDb()
	{
		return settingsDb;
	}

	public RecordDatabase getAddressbook()
	{
		return addressbook;
	}

	public Transformer getAddressbookDb()
	{
		return addressbookDb;
	}
}
