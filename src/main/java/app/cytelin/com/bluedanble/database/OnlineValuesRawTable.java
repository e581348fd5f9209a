package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.MessreiheMinMax;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.OnlineRawValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SourceType;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Table of raw online readings, one row per insert, keyed by an autoincrement _id. Rows in
 * OnlineValues point back to these rows through fkIdToRawValue, so most value queries join the two
 * tables. Rows whose messreihe equals the temporary marker literal are left out of the log file
 * listings and are purged by age.
 */
public class OnlineValuesRawTable extends EsysBaseDatabaseTable {

	private static final String TAG = "OnlineValuesRawTable";
	
	public static final String ROW_ID = "_id";
	public static final String UNIQUE_DEVICE_ID = "MacAddress";
	public static final String SERIAL_NUMBER = "SerialNumber";
	public static final String DATE_OF_INSERTION_UTC = "InsertedUTC";
	public static final String LOG_DAY = "Logday";
	public static final String MESSREIHE = "Messreihenname";
	public static final String RAW_VALUES = "Raw";

	public static final String TABLE_NAME = "OnlineRawValues";

	public OnlineValuesRawTable(DataBaseAdapter dbAdapter) {
		super(dbAdapter);
	}

	/**
	 * creates a new online raw value in the database
	 *
	 * @param onlineRawValue
	 *            OnlineRawValue, which shall be inserted
	 * @return
	 */
	public long addEntry(OnlineRawValue onlineRawValue) {
		// The insertion time is stored as epoch milliseconds. LOG_DAY has to hold the same local
		// calendar day string that SQLite's date(ms / 1000, 'unixepoch', 'localtime') produces, or
		// the per-day queries below will not match it.
		ContentValues initialValues = new ContentValues();
		initialValues.put(DATE_OF_INSERTION_UTC, onlineRawValue.getTimeUTC());
		initialValues.put(UNIQUE_DEVICE_ID, onlineRawValue.getUniqueId());
		initialValues.put(SERIAL_NUMBER, onlineRawValue.getSerialNumber());
		initialValues.put(MESSREIHE, onlineRawValue.getMessreihenName());
		initialValues.put(RAW_VALUES, onlineRawValue.getRawValueFromDevice());
		initialValues.put(LOG_DAY, onlineRawValue.getLogDay());
		// Returns the new _id. That _id is the key OnlineValues rows use to refer to this row.
		return dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, initialValues);
	}

	/**
	 * returns the count of all value in the database
	 *
	 * @return
	 */
	public int getCount() {
		// Counts rows by loading a full cursor over the table. A null cursor yields 0.
		Cursor myCursor = dbAdapter.query(TABLE_NAME, null, null);
		int count = 0;
		if (myCursor != null) {
			count = myCursor.getCount();
			myCursor.close();
		}
		return count;
	}

	/**
	 * returns all entries from the database for a specific serial number
	 *
	 * @param serialNumber
	 *            string, serial number of the logger
	 * @return
	 */
	public Cursor getAllEntriesBySerialNumber(String serialNumber) {
		// Doubling each double quote keeps the serial number inside a single SQL string literal.
		// String.valueOf turns a null argument into the text "null", so a null serial matches rows
		// holding that text.
		String where = SERIAL_NUMBER + "=\"" + String.valueOf(serialNumber).replace("\"", "\"\"") + "\"";
		Cursor c = dbAdapter.query(TABLE_NAME, null, where);
		// The cursor is returned already positioned on its first row. The caller owns it and must
		// close it.
		c.moveToFirst();
		return c;
	}

	/**
	 * returns the row ids of all entries of the given serial number
	 */
	public ArrayList<Long> getAllRowIdsWithSerialNumber(String serialNumber){
		ArrayList<Long> rowIds = new ArrayList<>();
		String where = SERIAL_NUMBER + "=\"" + String.valueOf(serialNumber).replace("\"", "\"\"") + "\"";
		Cursor c = dbAdapter.query(TABLE_NAME, null, where);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long rowId = dbAdapter.getLongValueFromCursor(c, ROW_ID);
				// -1 from the cursor helper is dropped, so the list holds only ids that were
				// actually read.
				if (rowId!=-1)
					rowIds.add((rowId));
				c.moveToNext();
			}
			c.close();
		}
		return rowIds;
	}

	/**
	 * returns all info (serial number, date of last insert, messreihenname of
	 * all recorded messreihen
	 *
	 */
	public ArrayList<OnlineLogFile> getAllLogFileInfosByMessreihenName() {
		ArrayList<OnlineLogFile> logFileInfos = new ArrayList<OnlineLogFile>();
		final String[] columns = { SERIAL_NUMBER, DATE_OF_INSERTION_UTC,
								   MESSREIHE };
		// Leaves temporary rows out of the listing.
		final String where = MESSREIHE + " <> '_blueDAN_TEMP_MN&%$'";
		// Passed as the GROUP BY of the query, so the loop adds one OnlineLogFile per messreihe and
		// serial pair.
		final String order = MESSREIHE + ", " + SERIAL_NUMBER;
		Cursor c = dbAdapter.query(TABLE_NAME, columns, where, order);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String serialNumber = dbAdapter.getStringValueFromCursor(c,
						SERIAL_NUMBER);
				// The return value is not used. The from and to dates come from the helper queries
				// below.
				dbAdapter.getLongValueFromCursor(c,
						DATE_OF_INSERTION_UTC);
				String messreihenName = dbAdapter.getStringValueFromCursor(c,
						MESSREIHE);

				OnlineLogFile logFileInfo = new OnlineLogFile(serialNumber);

				Log.e(TAG, "SerialNumber" + serialNumber + "  Messreihe="
						+ messreihenName);
				// Each row triggers three more queries: first time, last time and count.
				long firstInsertionTime = getFirstInsertionTimeOfOnlineMessreihe(
						serialNumber, messreihenName);
				logFileInfo.setFromDate(new DateTime(firstInsertionTime));
				long lastInsertionTime = getTimeOfLastValueOfOnlineMessreihe(
						logFileInfo.getSerialNumber(), messreihenName);
				logFileInfo.setToDate(new DateTime(lastInsertionTime));
				logFileInfo.setMessReihenName(messreihenName);
				logFileInfo.setSource(SourceType.ONLINE);
				logFileInfo.setId(0);
				long count = getCountOfAllValuesOfOnlineMessreihe(
						logFileInfo.getSerialNumber(), messreihenName);
				// The cast keeps only the low 32 bits if the count exceeds Integer.MAX_VALUE.
				logFileInfo.setValuesCount((int)count);
				logFileInfo.setMessperiode(1);

				logFileInfos.add(logFileInfo);

				c.moveToNext();
			}
		}
		if (c != null)
			c.close();
		return logFileInfos;
	}

	/**
	 * get the count of all values of the specified messreihe
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param messreihenName
	 *            string messreihenname of the messreihe, whose values are
	 *            counted
	 * @return long count of the values of the messreihe
	 */
	private long getCountOfAllValuesOfOnlineMessreihe(String serialNumber,
													  String messreihenName) {
		long result = 0;
		// An aggregate query without GROUP BY always returns exactly one row, so an unknown serial
		// or messreihe gives COUNT(*) = 0 rather than an empty cursor.
		String rawQuery = "SELECT " + SERIAL_NUMBER + ", " + MESSREIHE
						  + ", " + "COUNT(*)" + " FROM " + TABLE_NAME + " WHERE "
						  + SERIAL_NUMBER + "=? AND " + MESSREIHE + "=?";
		Cursor c = dbAdapter.rawQuery(rawQuery, new String[] { serialNumber,
				messreihenName });
		if (c != null) {
			c.moveToFirst();
			// The column is looked up by the literal name "COUNT(*)", so that text must match the
			// select list exactly.
			result = dbAdapter.getLongValueFromCursor(c, "COUNT(*)");
			c.close();
		}
		return result;
	}

	/**
	 * gets the time (= inserted utc) of the last value inserted
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param messreihenName
	 *            string messreihenname of the messreihe, to get time of last
	 *            insertion
	 * @return long the time of the last insertion
	 */
	private long getTimeOfLastValueOfOnlineMessreihe(String serialNumber,
													 String messreihenName) {
		long result = 0;
		// get latest insert time for a specific messreihe
		String rawQuery = "SELECT " + SERIAL_NUMBER + ", "
						  + DATE_OF_INSERTION_UTC + ", " + MESSREIHE + " FROM "
						  + TABLE_NAME + " WHERE " + SERIAL_NUMBER + "=? AND "
						  + MESSREIHE + "=? ORDER BY " + DATE_OF_INSERTION_UTC
						  + " DESC LIMIT 1";
		Cursor c = dbAdapter.rawQuery(rawQuery, new String[] { serialNumber,
				messreihenName });
		if (c != null) {
			c.moveToFirst();
			result = dbAdapter.getLongValueFromCursor(c,
					DATE_OF_INSERTION_UTC);
			c.close();
		}
		return result;
	}

	/**
	 * returns the time (= inserted utc) of the first insertion of the messreihe.
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param messreihenName
	 *            string messreihenname of the messreihe, to get time of first
	 *            insertion
	 * @return long the time of the first insertion
	 */
	private long getFirstInsertionTimeOfOnlineMessreihe(String serialNumber,
														String messreihenName) {
		long result = 0;
		// get first insert time for a specific messreihe
		String rawQuery = "SELECT " + SERIAL_NUMBER + ", "
						  + DATE_OF_INSERTION_UTC + ", " + MESSREIHE + " FROM "
						  + TABLE_NAME + " WHERE " + SERIAL_NUMBER + "=? AND "
						  + MESSREIHE + "=? LIMIT 1";
		Cursor c = dbAdapter.rawQuery(rawQuery, new String[] { serialNumber,
				messreihenName });
		if (c != null) {
			c.moveToFirst();
			result = dbAdapter.getLongValueFromCursor(c,
					DATE_OF_INSERTION_UTC);
			c.close();
		}
		return result;
	}

	/**
	 * returns all info (serial number, date of last insert, messreihenname of
	 * all recorded messreihen
	 *
	 * @return
	 */
	public ArrayList<OnlineLogFile> getAllLogFileInfosTageweise() {
		ArrayList<OnlineLogFile> logFileInfos = new ArrayList<OnlineLogFile>();
		final String[] columns = { SERIAL_NUMBER, DATE_OF_INSERTION_UTC,
								   MESSREIHE, LOG_DAY };
		final String where = MESSREIHE + " <> '_blueDAN_TEMP_MN&%$'";
		// Grouping by log day, then serial, as above, adds one entry per logger and day.
		final String order = LOG_DAY + ", " + SERIAL_NUMBER;
		Cursor c = dbAdapter.query(TABLE_NAME, columns, where, order);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String serialNumber = dbAdapter.getStringValueFromCursor(c,
						SERIAL_NUMBER);
				dbAdapter.getLongValueFromCursor(c,
						DATE_OF_INSERTION_UTC);

				OnlineLogFile logFileInfo = new OnlineLogFile(serialNumber);

				String logDay = dbAdapter.getStringValueFromCursor(c, LOG_DAY);
				Log.e(TAG, "SerialNumber" + serialNumber + "  Logday=" + logDay);
				long firstInsertionTimeOfTheDay = getFirstInsertionTimeOfTheDay(
						serialNumber, logDay);
				logFileInfo.setFromDate(new DateTime(
						firstInsertionTimeOfTheDay));
				long lastInsertionTime = getTimeOfLastValueAtThatDay(
						logFileInfo.getSerialNumber(), logFileInfo.getFromDate().getMillis());
				logFileInfo.setToDate(new DateTime(lastInsertionTime));
				// Day-based entries all share the fixed name "Online" instead of their stored
				// messreihe.
				logFileInfo.setMessReihenName("Online");
				logFileInfo.setSource(SourceType.ONLINE);
				logFileInfo.setId(0);
				long count = getCountOfAllValuesFilteredBySerialNumberAndDay(
						logFileInfo.getSerialNumber(),
						logFileInfo.getFromDate().getMillis());
				logFileInfo.setValuesCount((int)count);
				logFileInfo.setMessperiode(1);

				logFileInfos.add(logFileInfo);

				c.moveToNext();
			}
		}
		if (c != null)
			c.close();
		return logFileInfos;
	}

	/**
	 * @param serialNumber
	 *            serial number of the logger, which was recorded
	 * @param timeOfFirstInsertion
	 *            the first insertion time at that day
	 * @return the time of the last value at that day
	 */
	public long getTimeOfLastValueAtThatDay(String serialNumber,
											long timeOfFirstInsertion) {
		long result = -1;
		Cursor c = doRequestToGetCountOfValuesOfTheDay(serialNumber,
				timeOfFirstInsertion);
		if (c != null) {
			c.moveToFirst();
			// The count query is an aggregate, so it returns a single row. The time read here is
			// the latest DATE_OF_INSERTION_UTC of the day, which it returns alongside COUNT(*).
			result = dbAdapter.getLongValueFromCursor(c, "MAX(" + DATE_OF_INSERTION_UTC + ")");
			c.close();
		}
		return result;
	}

	/**
	 * get a package of values of the specified logday
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param timeOfFirstInsertion
	 *            long - time of the first insertion at that day
	 * @param newestFirst
	 *            boolean if true, the values are ordered by insertion time,
	 *            newest first
	 * @return list with the values
	 */
	public ArrayList<TimedOnlineValue> getPackagedValuesFilteredBySerialNumberAndDay(final LoggerType loggerType, String serialNumber,
																					 long timeOfFirstInsertion, int positionInCursor, boolean newestFirst) {
		// Page size for paged reads. A caller advances positionInCursor by this amount for each
		// page.
		final int ITEMS_PER_CALL = 3200;
		return getPackagedValuesFilteredBySerialNumberAndDay(loggerType,
				serialNumber, timeOfFirstInsertion, positionInCursor, ITEMS_PER_CALL, newestFirst);
	}

	public ArrayList<TimedOnlineValue> getPackagedValuesFilteredBySerialNumberAndDay(final LoggerType loggerType, String serialNumber,
																					long timeOfFirstInsertion, int positionInCursor, int itemCountPerCall, boolean newestFirst) {
		String rawQuery = "SELECT " + TABLE_NAME + "." + ROW_ID + ", OnlineValues.fkIdToRawValue"
				+ ", " + MESSREIHE + ", " + SERIAL_NUMBER + ", "
				+ DATE_OF_INSERTION_UTC + ", value, type, " + LOG_DAY + " FROM "
				+ TABLE_NAME + ", OnlineValues WHERE "
				+ TABLE_NAME + "." + ROW_ID + " = OnlineValues.fkIdToRawValue  AND "
				+ TABLE_NAME + "." + SERIAL_NUMBER + "=? AND "
				+ TABLE_NAME + "." + MESSREIHE + "!=? AND " + LOG_DAY
				+ "=(date(? / 1000, 'unixepoch', 'localtime' ))";
		// Without newestFirst no ORDER BY is added, so row order is whatever SQLite returns.
		if(newestFirst)
			rawQuery += " ORDER BY " + DATE_OF_INSERTION_UTC + " DESC ";

		// a count of zero or less returns all values
		if (itemCountPerCall > 0)
			rawQuery += "LIMIT " + itemCountPerCall + " OFFSET " + positionInCursor;
		Cursor c = dbAdapter.rawQuery(rawQuery, new String[] { serialNumber,
				"_blueDAN_TEMP_MN&%$", String.valueOf(timeOfFirstInsertion) });
		SensorType lastSensorType = SensorType.NONE;
		ArrayList<TimedOnlineValue> packagedValues = new ArrayList<TimedOnlineValue>();
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long time = dbAdapter.getLongValueFromCursor(c,
						DATE_OF_INSERTION_UTC);
				double value = dbAdapter.getDoubleValueFromCursor(c,
						"value");
				long type_as_long = dbAdapter.getLongValueFromCursor(c,
						"type");
				SensorType type_as_sensor = SensorType.fromInt((int)type_as_long);
				// For multi-channel loggers, a row is kept only when its sensor type differs from
				// the previous row's type. Runs of the same type collapse to their first row. With
				// strictly alternating types, every row is kept.
				if(loggerType.hasMultipleChannels()) {
					if (type_as_sensor != lastSensorType) {
						packagedValues.add(new TimedOnlineValue(value, type_as_sensor, time));
					}
					// Updated on every row, including skipped ones, so the comparison is always
					// with the immediately preceding row.
					lastSensorType = type_as_sensor;
				}
				else{
					packagedValues.add(new TimedOnlineValue(value, type_as_sensor, time));
				}
				c.moveToNext();
			}
			c.close();
		}
		return packagedValues;
	}

	/**
	 * get all values of the specified logday
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param timeOfFirstInsertion
	 *            long - time of the first insertion at that day
	 * @return list with the values
	 */
	public ArrayList<TimedOnlineValue> getAllValuesFilteredBySerialNumberAndDay(final LoggerType loggerType, String serialNumber,
																				 long timeOfFirstInsertion, boolean newestFirst) {
		// -1 disables LIMIT and OFFSET, so the whole day is returned and the position argument of
		// 0 has no effect.
		return getPackagedValuesFilteredBySerialNumberAndDay(loggerType, serialNumber, timeOfFirstInsertion, 0, -1, newestFirst);
	}

	/**
	 * get count of all values of the specified logday
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param timeOfFirstInsertion
	 *            long - time of the first insertion at that day
	 * @return long count of values or -1 in case on error.
	 */
	public long getCountOfAllValuesFilteredBySerialNumberAndDay(
			String serialNumber, long timeOfFirstInsertion) {
		// Stays -1 only when the cursor is null. Otherwise the aggregate row supplies a count,
		// which is 0 when nothing matches.
		long result = -1;
		Cursor c = doRequestToGetCountOfValuesOfTheDay(serialNumber,
				timeOfFirstInsertion);
		if (c != null) {
			c.moveToFirst();
			result = dbAdapter.getLongValueFromCursor(c, "COUNT(*)");
			c.close();
		}
		return result;
	}

	private Cursor doRequestToGetCountOfValuesOfTheDay(String serialNumber,
													   long timeOfFirstInsertion) {
		// Shared by the count and last-time lookups. It adds COUNT(*) to the joined per-day
		// select, which collapses the result to one row.
		String rawQuery = "SELECT " + TABLE_NAME + "." + ROW_ID + ", OnlineValues.fkIdToRawValue"
						  + ", " + MESSREIHE + ", " + SERIAL_NUMBER + ", "
						  + DATE_OF_INSERTION_UTC + ", value, type, " + LOG_DAY + ", "
						  + "COUNT(*), MAX(" + DATE_OF_INSERTION_UTC + ")" + " FROM " + TABLE_NAME + ", OnlineValues WHERE "
						  + TABLE_NAME + "." + ROW_ID + " = OnlineValues.fkIdToRawValue  AND "
						  + TABLE_NAME + "." + SERIAL_NUMBER + "=? AND "
						  + TABLE_NAME + "." + MESSREIHE + "!=? AND "
						  + LOG_DAY + "=(date(? / 1000, 'unixepoch', 'localtime' ))";
		return dbAdapter.rawQuery(
				rawQuery,
				new String[] { serialNumber, "_blueDAN_TEMP_MN&%$",
							   String.valueOf(timeOfFirstInsertion) });
	}

	/**
	 * returns the time (= inserted utc) of the beginning of the day
	 *
	 * @param serialNumber
	 *            string, the serial number
	 * @param logDay
	 *            string, the logday of the messreihe
	 * @return long, time (= inserted utc) of the beginning of the day
	 */
	private long getFirstInsertionTimeOfTheDay(String serialNumber,
											   String logDay) {
		long result = 0;
		final String rawQuery = "SELECT " + SERIAL_NUMBER + ", "
								+ DATE_OF_INSERTION_UTC + ", " + LOG_DAY + ", "
								+ MESSREIHE + "  FROM " + TABLE_NAME + " WHERE " + LOG_DAY
								+ "=? AND " + SERIAL_NUMBER + "=? AND " + MESSREIHE
								+ "!=? LIMIT 1";
		Cursor c = dbAdapter.rawQuery(rawQuery, new String[] { logDay,
				serialNumber, "_blueDAN_TEMP_MN&%$" });
		if (c != null) {
			c.moveToFirst();
			result = dbAdapter.getLongValueFromCursor(c,
					DATE_OF_INSERTION_UTC);
			c.close();
		}
		return result;
	}

	/**
	 * get all values since specified time
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param timeOfLastInsertion
	 *            long - time after which all values are requested
	 * @return
	 */
	public ArrayList<TimedOnlineValue> getAllValuesSince(String serialNumber,
																	 long timeOfLastInsertion) {
		String rawQuery = "SELECT " + TABLE_NAME + "." + ROW_ID + ", OnlineValues.fkIdToRawValue"
						  + ", " + SERIAL_NUMBER + ", " + DATE_OF_INSERTION_UTC
						  + ", value, type"
						  + " FROM " + TABLE_NAME + ", OnlineValues WHERE "
						  + TABLE_NAME + "." + ROW_ID + " = OnlineValues.fkIdToRawValue"
						  + "  AND " + TABLE_NAME + "." + SERIAL_NUMBER + "=? AND "
						  + DATE_OF_INSERTION_UTC + ">?";
		Cursor c = dbAdapter.rawQuery(rawQuery, new String[] { serialNumber,
				String.valueOf(timeOfLastInsertion) });
		ArrayList<TimedOnlineValue> packagedValues = new ArrayList<TimedOnlineValue>();
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long time = dbAdapter.getLongValueFromCursor(c,
						DATE_OF_INSERTION_UTC);
				double value = dbAdapter.getDoubleValueFromCursor(c,
						"value");
				long type_as_long = dbAdapter.getLongValueFromCursor(c,
						"type");
				SensorType type_as_sensor = SensorType.fromInt((int)type_as_long);
				packagedValues.add(new TimedOnlineValue(value, type_as_sensor, time));
				c.moveToNext();
			}
			c.close();
		}
		return packagedValues;
	}

	/**
	 * get time of inserted online recording.
	 *
	 * @return long - time of inserted recording
	 */
	public long getStartTimeOfOnlineRecording() {
		String rawQuery = "SELECT " + DATE_OF_INSERTION_UTC + " FROM "
						  + TABLE_NAME + " WHERE " + MESSREIHE
						  + "='_blueDAN_Recording_MN!-?' ORDER BY "
						  + DATE_OF_INSERTION_UTC + " ASC LIMIT 1";
		Cursor c = dbAdapter.rawQuery(rawQuery);
		long result = -1;
		// Returns -1 when no recording rows exist.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			result = dbAdapter.getLongValueFromCursor(c,
					DATE_OF_INSERTION_UTC);
		}
		if (c != null)
			c.close();
		return result;
	}

	/**
	 * get time of inserted online recording.
	 *
	 * @return long - time of inserted recording
	 */
	public long getStopTimeOfOnlineRecording() {
		String rawQuery = "SELECT " + DATE_OF_INSERTION_UTC + " FROM "
						  + TABLE_NAME + " WHERE " + MESSREIHE
						  + "='_blueDAN_Recording_MN!-?' ORDER BY "
						  + DATE_OF_INSERTION_UTC + " DESC LIMIT 1";
		Cursor c = dbAdapter.rawQuery(rawQuery);
		long result = -1;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			result = dbAdapter.getLongValueFromCursor(c,
					DATE_OF_INSERTION_UTC);
		}
		if (c != null)
			c.close();
		return result;
	}

	/**
	 * change all occerances of messreihenname in the database
	 *
	 * @param oldMessreihenname
	 *            String Name of the Messreihe to be changed
	 * @param newMessreihenname
	 *            String New name of the Messreihe
	 * @return number of rows affected
	 */
	public int changeMessreihenname(String oldMessreihenname,
									String newMessreihenname) {
		ContentValues newValueToInsert = new ContentValues();
		newValueToInsert.put(MESSREIHE, newMessreihenname);
		// Renames every row with the old name, across all serial numbers.
		return dbAdapter.update(TABLE_NAME, newValueToInsert, MESSREIHE,
				oldMessreihenname);
	}

	/**
	 * delete all old online values, which are not needed anymore
	 *
	 * @param intervallFromNowInMilliseconds
	 *            long
	 */
	public void deleteAllOldTemporaryOnlineValues(
			long intervallFromNowInMilliseconds) {
		DateTime now = DateTime.now();
		// Cutoff is now minus the interval. For example, 3600000 ms removes temporary rows
		// inserted more than one hour ago.
		now = now.minus(intervallFromNowInMilliseconds);
		String rawQuery = "DELETE FROM " + TABLE_NAME + " WHERE " + MESSREIHE
						  + " = '_blueDAN_TEMP_MN&%$' AND " + DATE_OF_INSERTION_UTC
						  + "< " + String.valueOf(now.getMillis());
		dbAdapter.rawQuery(rawQuery);
	}

	/**
	 * get all values from a specific messreihe
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param messreihenName
	 *            string messreihenName
	 * @param newestFirst
	 *            boolean if true, the values are ordered by insertion time,
	 *            newest first
	 * @return list with all values of the messreihe
	 */
	public ArrayList<TimedOnlineValue> getAllValuesFilteredBySerialNumberAndMessreihe(final LoggerType loggerType, final String serialNumber,
																					 final String messreihenName, final boolean newestFirst) {

		String rawQuery = "SELECT " + TABLE_NAME + "." + ROW_ID + ", OnlineValues.fkIdToRawValue"
						  + ", " + MESSREIHE + ", " + SERIAL_NUMBER + ", "
						  + DATE_OF_INSERTION_UTC + ", value, type FROM "
						  + TABLE_NAME + ", OnlineValues"
						  + " WHERE " + TABLE_NAME + "." + ROW_ID + " = "
						  + "OnlineValues.fkIdToRawValue AND "
						  + TABLE_NAME + "." + SERIAL_NUMBER + "=? AND "
						  + TABLE_NAME + "." + MESSREIHE + "=?";
		// As in the per-day query, true gives newest first, and false leaves the order to SQLite.
		if(newestFirst)
			rawQuery += " ORDER BY " + DATE_OF_INSERTION_UTC + " DESC";
		SensorType lastSensorType = SensorType.NONE;
		Cursor c = dbAdapter.rawQuery(rawQuery, new String[] { serialNumber,
				messreihenName });
		ArrayList<TimedOnlineValue> packagedValues = new ArrayList<TimedOnlineValue>();
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long time = dbAdapter.getLongValueFromCursor(c,
						DATE_OF_INSERTION_UTC);
				double value = dbAdapter.getDoubleValueFromCursor(c,
						"value");
				long type_as_long = dbAdapter.getLongValueFromCursor(c,
						"type");
				SensorType type_as_sensor = SensorType.fromInt((int)type_as_long);
				if(loggerType.hasMultipleChannels()) {
					if (type_as_sensor != lastSensorType) {
						packagedValues.add(new TimedOnlineValue(value, type_as_sensor, time));
					}
					lastSensorType = type_as_sensor;
				}
				else
				{
					packagedValues.add(new TimedOnlineValue(value, type_as_sensor, time));
				}
				c.moveToNext();
			}
			c.close();
		}
		return packagedValues;
	}


	/**
	 * get a package of values from a specific messreihe
	 *
	 * @param serialNumber
	 *            string serial number of the logger, which was recorded
	 * @param messreihenName
	 *            string messreihenName
	 * @param newestFirst
	 *            boolean if true, the values are ordered by insertion time,
	 *            newest first
	 * @return list with the values of the messreihe
	 */
	public ArrayList<TimedOnlineValue> getPackagedValuesFilteredBySerialNumberAndMessreihe(final LoggerType loggerType, final String serialNumber,
																						   final String messreihenName, final int positionInCursor, final boolean newestFirst) {

		final int ITEMS_PER_CALL = 3200;
		String rawQuery = "SELECT " + TABLE_NAME + "." + ROW_ID + ", OnlineValues.fkIdToRawValue"
						  + ", " + MESSREIHE + ", " + SERIAL_NUMBER + ", "
						  + DATE_OF_INSERTION_UTC + ", value, type FROM "
						  + TABLE_NAME + ", OnlineValues"
						  + " WHERE " + TABLE_NAME + "." + ROW_ID + " = "
						  + "OnlineValues.fkIdToRawValue  AND "
						  + TABLE_NAME + "." + SERIAL_NUMBER + "=? AND "
						  + TABLE_NAME + "." + MESSREIHE + "=? ";


		if(newestFirst)
			rawQuery += " ORDER BY " + DATE_OF_INSERTION_UTC + " DESC ";


		// The page size is fixed here and cannot be turned off, unlike the per-day variant.
		rawQuery += "LIMIT " + ITEMS_PER_CALL + " OFFSET " + positionInCursor;

		SensorType lastSensorType = SensorType.NONE;
		Cursor c = dbAdapter.rawQuery(rawQuery, new String[] { serialNumber,
				messreihenName });
		ArrayList<TimedOnlineValue> packagedValues = new ArrayList<TimedOnlineValue>();
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long time = dbAdapter.getLongValueFromCursor(c,
						DATE_OF_INSERTION_UTC);
				double value = dbAdapter.getDoubleValueFromCursor(c,
						"value");
				long type_as_long = dbAdapter.getLongValueFromCursor(c,
						"type");
				SensorType type_as_sensor = SensorType.fromInt((int)type_as_long);
				if(loggerType.hasMultipleChannels()) {
					if (type_as_sensor != lastSensorType) {
						packagedValues.add(new TimedOnlineValue(value, type_as_sensor, time));
					}
					lastSensorType = type_as_sensor;
				}
				else
				{
					packagedValues.add(new TimedOnlineValue(value, type_as_sensor, time));
				}
				c.moveToNext();
			}
			c.close();
		}
		return packagedValues;
	}

	/**
	 * Prüft, ob die Messreihe abgespeichert ist
	 *
	 * @param messReihenName
	 *            String Messreihenname der Messreihe
	 * @return boolean ob die Messreihe abgespeichert ist
	 */
	public boolean doesOnlineMessreiheExists(String messReihenName,
											 String serialNumber) {
		Cursor mCursor = dbAdapter.query(TABLE_NAME, new String[] { MESSREIHE,
						SERIAL_NUMBER},
				MESSREIHE + "=\'" + String.valueOf(messReihenName).replace("'", "''") + "\' AND "
						+ SERIAL_NUMBER + "==\'" + String.valueOf(serialNumber).replace("'", "''") + "\'");
		// True as soon as at least one row matches the name and serial pair.
		boolean exists = !(mCursor == null || mCursor.getCount() <= 0);
		if (mCursor != null)
			mCursor.close();
		return exists;
	}

	public int deleteMessreihe(String messReihenName, String onlineSerialNumber, OnlineValuesTable valuesTableFrom) {
		// delete the values which link to the raw values here
		Cursor cursorOfIds = dbAdapter.rawQuery("SELECT OnlineValues._id"
												+ " FROM " + TABLE_NAME + ", OnlineValues"
												+ " WHERE " + TABLE_NAME + "." + ROW_ID + " = OnlineValues.fkIdToRawValue  AND "
												+ TABLE_NAME + "." + SERIAL_NUMBER + "=? AND "
												+ TABLE_NAME + "." + MESSREIHE + "=?", new String[] { onlineSerialNumber, messReihenName });
		cursorOfIds.getCount();
		cursorOfIds.moveToFirst();
		// The per-id deletes run in one transaction. The final delete of the raw rows runs after
		// it ends, outside that transaction.
		dbAdapter.beginTransaction();
		while (!cursorOfIds.isAfterLast())
		{
			long idToDelete = dbAdapter.getLongValueFromCursor(cursorOfIds, "_id");
			// delete the value row with this id
			dbAdapter.deleteRows("OnlineValues", "_id=?", new String[] { String.valueOf(idToDelete) });
			cursorOfIds.moveToNext();
		}
		dbAdapter.setTransactionSuccessful();
		dbAdapter.endTransaction();
		cursorOfIds.close();
		// delete the messreihe from the raw values table
		return dbAdapter.deleteRows(TABLE_NAME, MESSREIHE + "=? AND " + SERIAL_NUMBER + "=?", new String[] { messReihenName,
				onlineSerialNumber });
	}

	public MessreiheMinMax getMinMaxValues(OnlineLogFile onlineLogFile) {
		// A null log file yields null.
		if(onlineLogFile == null)
			return null;
		ArrayList<SensorType> types = onlineLogFile.getLoggerType().getSensorTypes();
		if (doesOnlineMessreiheExists(onlineLogFile.getMessReihenName(), onlineLogFile.getSerialNumber())) {
			MessreiheMinMax minMax = new MessreiheMinMax();
			for (SensorType type : types) {
				// One aggregate query per sensor type of the logger. MIN and MAX compare the values
				// as numbers and are read back through the aliases Mini and Maxi as strings.
				Cursor mCursor = dbAdapter.rawQuery("SELECT " + TABLE_NAME + "." + ROW_ID + ", OnlineValues.fkIdToRawValue, "
						+ MESSREIHE + ", " + SERIAL_NUMBER + ", " + DATE_OF_INSERTION_UTC + ", "
						+ "value, type"
						+ ", " + "CAST(Max(CAST(value AS REAL)) AS TEXT) AS Maxi"
						+ ", "+ "CAST(Min(CAST(value AS REAL)) AS TEXT) AS Mini" +
						" FROM " + TABLE_NAME + ", OnlineValues"
						+ " WHERE " + TABLE_NAME + "." + ROW_ID + " = "
						+ "OnlineValues.fkIdToRawValue AND "
						+ TABLE_NAME + "." + SERIAL_NUMBER + "=? AND " + TABLE_NAME + "." + MESSREIHE + "=? AND OnlineValues.type=?",
						new String[] { String.valueOf(onlineLogFile.getSerialNumber()),
								String.valueOf(onlineLogFile.getMessReihenName()),
								String.valueOf(type.getID()) });
				// Types without a cursor are skipped and get no entry in the result.
				if (mCursor != null && mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					String minValue = dbAdapter.getStringValueFromCursor(mCursor, "Mini");
					String maxValue = dbAdapter.getStringValueFromCursor(mCursor, "Maxi");
					minMax.add(SensorType.fromInt(type.getID()), minValue, maxValue);
					mCursor.close();
				}
			}
			return minMax;
		}
		// null when no row exists for this name and serial, which differs from an empty
		// MessreiheMinMax.
		return null;
	}

	/**
	 * delete all entries
	 */
	public void deleteAll() {
		dbAdapter.deleteAllRows(TABLE_NAME);
	}

	/**
	 * the SQL statement to generate the table in the databse. must be updated
	 * when changing the database
	 *
	 * @return sql statement as string
	 */
	public static String getSQLCreateTableStatement() {
		// The insertion time column is declared DATE, which SQLite stores with NUMERIC affinity,
		// so millisecond values keep sorting numerically. Any column change here must stay in step
		// with the literal column names used in the queries above.
		return "CREATE TABLE " + TABLE_NAME + " (" + ROW_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
				+ UNIQUE_DEVICE_ID + " TEXT" + "," + SERIAL_NUMBER + " TEXT"
				+ "," + DATE_OF_INSERTION_UTC + " DATE" + ", " + MESSREIHE
				+ " TEXT" + "," + LOG_DAY + " TEXT" + ", " + RAW_VALUES
				+ " BLOB);";
	}

}
