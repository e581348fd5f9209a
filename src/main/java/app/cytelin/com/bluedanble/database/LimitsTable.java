package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;

public class LimitsTable extends EsysBaseDatabaseTable{

	public static final String TABLE_NAME = "Limits";
	private static final String TAG = LimitsTable.class.getSimpleName();

	public static final String ROW_ID                 = "_id";
	public static final String FKEY_TO_RAW_VALUE      = "fkIdToRawValue";
	public final static String CHANNEL_NUMBER         = "ChannelId";
	public final static String UPPER_LIMIT_ENABLED   = "UpperValueEnabled";
	public final static String UPPER_LIMIT = "UpperValue";
	public final static String LOWER_LIMIT_ENABLED   = "LowerValueEnabled";
	public final static String LOWER_LIMIT = "LowerValue";

	public LimitsTable(DataBaseAdapter dbAdapter) {
		super(dbAdapter);
	}

	/**
	 * Schreibt einen Grenzwerteintrag für die übergebene Messreihe
	 * @param messReihenId MessReihenId zu welcher die Grenzwerte gehören
	 * @param lastChannelId die Kanalnummer
	 * @param anyUpperLimitSet gibt an, ob die Grenzwertüberwachung/Freigabe für den oberen Grenzwert gesetzt wurde
	 * @param lastUpperLimit enthält den oberen Grenzwert
	 * @param anyLowerLimitSet gibt an, ob die Grenzwertüberwachung/Freigabe für den unteren Grenzwert gesetzt wurde
	 * @param lastLowerLimit enthält den unteren Grenzwert
	 * @return rowid in der Datenbank
	 */
	public long addEntry(long messReihenId, int lastChannelId, boolean anyUpperLimitSet, double lastUpperLimit, boolean anyLowerLimitSet, double lastLowerLimit) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FKEY_TO_RAW_VALUE, messReihenId);
		initialValues.put(CHANNEL_NUMBER, lastChannelId);
		// Boolean flags are stored as 1 or 0.
		initialValues.put(UPPER_LIMIT_ENABLED, anyUpperLimitSet?1:0);
		// Limits are stored as text from Double.toString, so readers must parse them back; for
		// example 12.5 becomes "12.5".
		initialValues.put(UPPER_LIMIT, Double.toString(lastUpperLimit));
		initialValues.put(LOWER_LIMIT_ENABLED, anyLowerLimitSet?1:0);
		initialValues.put(LOWER_LIMIT, Double.toString(lastLowerLimit));
		return dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, initialValues);
	}

	/**
	 * Überprüft ob bereits ein Eintrag für die Messreihe mit der übergebenen Id vorliegt
	 * @param messReiheId Datenbank ID der Messreihe
	 * @return boolean true, wenn bereits ein Eintrag vorhanden ist
	 */
	public boolean hasEntryFor(long messReiheId) {
		Cursor c = dbAdapter.query(TABLE_NAME, new String[] {
				FKEY_TO_RAW_VALUE }, FKEY_TO_RAW_VALUE + "=" + String.valueOf(messReiheId));
		boolean hasEntry = false;
		if (c != null) {
			int size = c.getCount();
			if (size > 0) {
				hasEntry = true;
			}
			c.close();
		}
		return hasEntry;
	}

	/**
	 * Löscht alle Grenzwerte der Messreihe
	 * @param messReihenId Datenbank ID der Messreihe
	 * @return long Zahl der gelöschten einträge
	 */
	public long deletAllValuesOf(long messReihenId) {
		// Returns how many rows were deleted; zero means the series had no limits.
		return dbAdapter.deleteRows(TABLE_NAME, FKEY_TO_RAW_VALUE + "= ? ", new String[] { String.valueOf(messReihenId)});
	}

	public static String getSQLCreateTableStatement() {
		return "CREATE TABLE " + TABLE_NAME + " (" +
				 ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FKEY_TO_RAW_VALUE + " INTEGER, "
				+ CHANNEL_NUMBER + " INTEGER, "
				+ UPPER_LIMIT_ENABLED + " INTEGER, "
				+ UPPER_LIMIT + " STRING, "
				+ LOWER_LIMIT_ENABLED + " INTEGER, "
				+ LOWER_LIMIT + " STRING, "
				+ "FOREIGN KEY("+ FKEY_TO_RAW_VALUE + ") REFERENCES " + MessReihenTable.TABLE_NAME + "(" + MessReihenTable.ROW_ID + ")" + ");";
	}
}
