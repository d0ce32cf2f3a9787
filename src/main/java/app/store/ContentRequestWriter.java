package app.store;

/**
 * Collects what a content summary shows to be missing here.
 */
public interface ContentRequestWriter {
	public void setDisposed(boolean disposed);

	public void addAccess(String name, String pwCheck);

	public void addBase(String name);

	public void addBaseAccess(String base, String name, String pwCheck);

	public void addBaseRecord(String base, String uid);

	public void addBaseDeleted(String base, String uid);
}
