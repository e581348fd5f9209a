/*
 * Base for the table classes: keeps the adapter passed at construction, which subclasses use for
 * their queries and writes.
 */
package app.cytelin.com.bluedanble.database;

public class EsysBaseDatabaseTable {

	public static final String INVALID_STRING_VALUE_IN_TABLE = "XXXUnsetYYY";
	protected DataBaseAdapter dbAdapter;

	public EsysBaseDatabaseTable(DataBaseAdapter dbAdapter) {
		super();
		this.dbAdapter = dbAdapter;
	}

	public DataBaseAdapter getAdapter() {
		return dbAdapter;
	}
}
