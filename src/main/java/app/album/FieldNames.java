/*
 * Names of the record tokens and text fields that the album code reads and writes. Several
 * constants share one string, for example NAME, ALBUM_NAME and COMMENT, ALBUM_COMMENT, so they
 * address the same field of a record.
 */
package app.album;

public class FieldNames
{
	public static final String TYPE = "type";

	/**
	 * These values are field names inside stored records, so changing one means existing records
	 * no longer answer to it.
	 */
	public static final String USER_ID = "user_id";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String EMAIL = "email";
	
	public static final String USER_PUBLIC_KEY = "user_public_key";
	public static final String USER_PRIVATE_KEY = "user_private_key";
	
	public static final String USER_REVISION = "user_revision";
	public static final String USER_SIGNATURE = "user_signature";
	
	public static final String PROPERTY_PREFIX = "property_";
	
	public static final String WEBSPACE_ID = "webspace_id";
	public static final String WEBSPACE_PRIVATE_ID = "webspace_private_id";
	
	
	

	public static final String CREATION_DATE = "creation_date";
	
	public static final String UID = "uid";
	public static final String IMAGE = "image";
	public static final String THUMB_IMAGE = "thumb_image";
	public static final String SCREEN_IMAGE = "screen_image";
	
	public static final String NAME = "name";
	public static final String COMMENT = "comment";
	
	public static final String DATE = "date";
	public static final String INDEX = "index";
	
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	
	public static final String PRIVATE = "private";
	public static final String TRASHED = "trashed";
	
	
	
	/**
	 * ALBUM_NAME and ALBUM_COMMENT equal NAME and COMMENT, and WEBSPACE_KEY equals WEBSPACE_ID.
	 */
	public static final String ALBUM_NAME = "name";
	public static final String ALBUM_COMMENT = "comment";
	
	public static final String WEBSPACE_KEY = "webspace_id";
	
	/**
	 * The owner fields use the same strings as the user fields above, so an owner is stored under
	 * the same field names as a user.
	 */
	public static final String OWNER_ID = "user_id";
	public static final String OWNER_FIRST_NAME = "first_name";
	public static final String OWNER_LAST_NAME = "last_name";
	public static final String OWNER_EMAIL = "email";
	public static final String OWNER_PUBLIC_KEY = "user_public_key";
	public static final String OWNER_REVISION = "user_revision";
	public static final String OWNER_SIGNATURE = "user_signature";
	
	public static final String PUBLISH_DATE = "date";
	public static final String THEME = "theme";
	public static final String PLACE = "place";
	
	public static final String SOUNDTRACK_NAME = "soundtrack_name";
	public static final String SOUNDTRACK = "soundtrack";
	
	public static final String WEB_PUBLISHED = "web_published";
	public static final String WEB_SHARED = "web_shared";
	public static final String WEB_IMAGE_SERVER_ID = "web_imageserverid";
	
	public static final String COMMENTS_ALLOWED = "comments_allowed";
	
	/**
	 * For an owned album, loadAlbums reads ALBUM_ID and ALBUM_PW. For a shared album it reads
	 * ALBUM_PUBLIC_ID and ALBUM_PUBLIC_PW, and addAlbum writes those two plus ALBUM_BASENAME.
	 */
	public static final String ALBUM_ID = "album_id";
	public static final String ALBUM_PW = "album_pw";
	
	public static final String ALBUM_PUBLIC_ID = "album_public_id";
	public static final String ALBUM_PUBLIC_PW = "album_public_pw";
	/**
	 * ALBUM_PWCHECK holds the digest that loadAlbums computes and writes back when the field is
	 * empty.
	 */
	public static final String ALBUM_PWCHECK = "album_pwcheck";
	public static final String ALBUM_BASENAME = "album_basename";
	
	public static final String PWCHECK = "pwcheck";
	
	public static final String BLOG_ELEMENT = "blog_element";
	

	/**
	 * Blog entries keep "user_id" but store the names and email under "user_" prefixed fields,
	 * unlike FIRST_NAME, LAST_NAME and EMAIL.
	 */
	public static final String BLOG_USER_ID = "user_id";
	public static final String USER_FIRST_NAME = "user_first_name";
	public static final String USER_LAST_NAME = "user_last_name";
	public static final String USER_EMAIL = "user_email";
	public static final String USER_PUBLIC_KEY_ENTRY = "user_public_key";
	public static final String USER_REVISION_ENTRY = "user_revision";
	public static final String USER_SIGNATURE_ENTRY = "user_signature";
	
	public static final String OBJECT_ID = "object_id";
	public static final String CONTENT = "content";
	public static final String CONTENT_INDEX = "index";
	public static final String CONTENT_DATE = "date";
	
	

	/**
	 * The ENTRY_ fields repeat the plain user field strings.
	 */
	public static final String ENTRY_USER_ID = "user_id";
	public static final String ENTRY_FIRST_NAME = "first_name";
	public static final String ENTRY_LAST_NAME = "last_name";
	public static final String ENTRY_EMAIL = "email";
	
	public static final String PUBLIC_KEY = "public_key";
	
	public static final String REVISION = "revision";
	public static final String SIGNATURE = "signature";
	
	public static final String SHARING_SELECTED = "sharing_selected";
	
	/**
	 * Record tokens: AlbumManager selects album records by ALBUM, and SettingsStore finds or
	 * creates its record under SETTINGS.
	 */
	public static final String USER = "user";
	public static final String SETTINGS = "settings";
	public static final String ALBUM = "album";
	public static final String PHOTO = "photo";
}
