package app.album;

import app.store.CryptoException;
import app.store.BaseFile;
import app.store.DatabaseInfo;

/**
 * Loads one stored album by name and registers it with the manager.
 */
public class AlbumLoader
{
	private AlbumManager owner;
	private String albumName;
	private String albumId;
	private String albumPassword;
	private String passwordCheck;
	private DatabaseInfo node;
	
	private BaseFile result;

	private boolean ownAlbum;

	/**
	 * These counters are shared by all loaders and never reset, so progress covers every load
	 * since startup.
	 */
	private static int totalCount = 0;
	private static int doneCount = 0;
	
	
	public AlbumLoader(AlbumManager owner, String albumName, String albumId, String albumPassword, String passwordCheck, DatabaseInfo node, boolean ownAlbum)
	{
		this.owner = owner;
		this.albumName = albumName;
		this.albumId = albumId;
		this.albumPassword = albumPassword;
		this.passwordCheck = passwordCheck;
		this.node = node;
		this.ownAlbum = ownAlbum;
	}
	
	public void start()
	{
		totalCount++;
		fetchAlbum();
	}
	
	private void addAlbumItem(BaseFile result) throws CryptoException
	{
		doneCount++;
		char[] passwordKey = new char[albumPassword.length()];
		albumPassword.getChars(0, albumPassword.length(), passwordKey, 0);
		Album album = new Album(owner, node, result, this.albumId, passwordKey, passwordCheck);
		owner.registerAlbum(album);
	}
	
	public boolean fetchAlbum()
	{
		// If the store has no album with this name, nothing is registered and doneCount stays
		// behind. For example, 4 started and 3 found gives 75. An album that does not open is
		// not registered either, and false is returned.
		result = AlbumExporter.getInstance().getStore().get(albumName);
		if (result != null)
			try { addAlbumItem(result); }
			catch (CryptoException x) { return false; }
		
		return true;
	}
	
	public static int getProgressPercent()
	{
		if	(totalCount == 0)
			return 0;

		// Integer division rounds down, so 2 of 3 gives 66.
		return (doneCount * 100) / totalCount; 
	}
}
