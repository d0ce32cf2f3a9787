/*
 * Callback that receives the record base, the entry and a name.
 */
package app.store;

public interface RecordChangeHandler {

	public void onChange(RecordDatabase base, DatabaseInfo entry, String name);

}
