package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.SourceType;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class MessReihenTable extends EsysBaseDatabaseTable{

	public static final String TABLE_NAME          = "MessReihen";
	private static final String TAG = MessReihenTable.class.getSimpleName();

	public static final String  ROW_ID            = "_id";
	public static final String  DATE_OF_INSERTION_UTC   = "InsertedUTC"; //=lastContact
	public static final String  UNIQUE_DEVICE_ID   = "MacAddress";
	public static final String  SERIAL_NUMBER       = "SerialNumber";
	public static final String  MESS_REIHEN_NAME   = "Name";
	public static final String  START_TIME          = "UsersStartTime";
	public static final String  FIRST_VALUE_TIME          = "FirstValueStartTime";
	public static final String  DELAY_TIME       = "Verzoegerungszeit";
	public static final String  MESS_PERIODE        = "Abtastrate";
	public static final String  BETRIEBSMODUS        = "Betriebsmodus";
	public static final String  STATUSBITS            = "Statusbits";
	public static final String  RAW_VALUES            = "Raw";

	/**
	 * @param dba übernimmt Datenbankadapter für Datenbankzugriffe
	 */
	public MessReihenTable(DataBaseAdapter dba) {
		super(dba);
	}

	/**
	 * Schreibt die übergebenen DataObject Werte in einen neuen Datenbankeintrag
	 * RAW_VALUES ist das vom Gerät gelesene Datenobjekt
	 * @param macAddress Bluetooth MAC Address des Gerätes
	 * @param serialNumber Geräteseriennummer
	 * @param lastContact Datum und Zeit des letzten Geräte-Kontaktes
	 * @param rawObject Rohdatenobjekt welches mit dem Messreihen-Eintrag in die Datenbank geschrieben wird
	 * @param loggerData LoggerData Objekt, welches die Messreihen Daten beinhaltet, welche gespeichert werden sollen
	 * @return long rowIndex Indes Feldes für den Datenbankschreibzugriff
	 */
	public long addEntry(String macAddress , String serialNumber, DateTime lastContact, byte[] rawObject, LoggerData loggerData) {
		ContentValues initialValues = new ContentValues();
		// Stored as epoch milliseconds, which the date() expression in getAllLogFileInfos divides
		// by 1000.
		initialValues.put(DATE_OF_INSERTION_UTC, lastContact.getMillis());
		initialValues.put(UNIQUE_DEVICE_ID, macAddress);
		initialValues.put(SERIAL_NUMBER, serialNumber);
		initialValues.put(MESS_REIHEN_NAME, loggerData.getMessReihenName());
		// If the start time is not positive, the device's zero time is used instead. getStartTime
		// must not be null here, even though a later branch checks it for null.
		initialValues.put(START_TIME, loggerData.getStartTime().getMillis() > 0? loggerData.getStartTime().getMillis(): loggerData.getTimeAtZero().getMillis());
		//if start up time is missing, then use zero time
		if(loggerData.getBetriebsModus().isGrenzwertControllingOn()){
			if(loggerData.getFirstLimitsFiredStartTime() != null) {
				initialValues.put(FIRST_VALUE_TIME, loggerData.getFirstLimitsFiredStartTime().getMillis());
			}
		}else if(loggerData.getStartTime() != null) {
			if(loggerData.getNumberOfChannels() == 0 ) {
				if(loggerData.getVerzoegerungszeit() > 0) {
					//Delay time for sampling is set. add it to the start time;
					initialValues.put(FIRST_VALUE_TIME, loggerData.getStartTime().getMillis() + loggerData.getVerzoegerungszeit() * 1000l);
				}else{
					initialValues.put(FIRST_VALUE_TIME, loggerData.getStartTime().getMillis());
				}
			}else{
				initialValues.put(FIRST_VALUE_TIME, loggerData.getStartTime().getMillis());
			}
		}
		initialValues.put(DELAY_TIME, loggerData.getVerzoegerungszeit());
		initialValues.put(MESS_PERIODE, loggerData.getAbtastrate());
		initialValues.put(BETRIEBSMODUS, loggerData.getBetriebsModus().getValueAsByte());
		initialValues.put(STATUSBITS, loggerData.getStatusBits());
		initialValues.put(RAW_VALUES, rawObject);
		return dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME,initialValues);
	}

	/**
	 * Prüft ob für die übergebene messreihenId eine Zeitreihe in der MessReihenTabelle existiert
	 * @param messReihenId Datenbank Id der Messreihe
	 * @return boolean true wenn die Messreihe mit der übergebenen Id bereits existiert
	 */
	public boolean doesOnlineMessreiheExists(long messReihenId) {
		Cursor c = dbAdapter.query(TABLE_NAME, new String[] { ROW_ID }, ROW_ID+ "='" + messReihenId + "'");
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
	 * Liest Daten für die ListView in der durch gespeicherte Daten im Gerät angezeigt werden können
	 * @param timedValuesTable Tabelle Zeitreihwerte
	 * @return ArrayList<OnlineLogFile> Liste mit allen Logger-Files, inkl. Metadaten
	 */
	public ArrayList<OnlineLogFile> getAllLogFileInfos(TimedValuesTable timedValuesTable) {
		ArrayList<OnlineLogFile> retVal = new ArrayList<OnlineLogFile>();
		// Yields the insertion day in local time as the alias LogData; for example 86400000 ms
		// gives 1970-01-02 in UTC.
		String DatumAsDate = "(date("+ DATE_OF_INSERTION_UTC +"/ 1000, 'unixepoch', 'localtime')) AS LogData";
		String[] columns = {
				ROW_ID,
				SERIAL_NUMBER,
				DATE_OF_INSERTION_UTC,
				START_TIME,
				FIRST_VALUE_TIME,
				MESS_REIHEN_NAME,
				MESS_PERIODE,
				DatumAsDate
		};
		Cursor c = dbAdapter.query(TABLE_NAME, columns, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			while(c.isAfterLast() == false) {
				String devSerial = dbAdapter.getStringValueFromCursor(c, SERIAL_NUMBER);
				String messreihenName = dbAdapter.getStringValueFromCursor(c, MESS_REIHEN_NAME);
				if(messreihenName == null){
					messreihenName = "-";
				}
				OnlineLogFile info = new OnlineLogFile(devSerial);
				long rowId = dbAdapter.getLongValueFromCursor(c, ROW_ID);
				int numberOfValues =  (int) timedValuesTable.getCountOfAllValues(rowId);
				info.setValuesCount(numberOfValues);

				// Series that hold values span from the first value time to the last stored value.
				// An empty series shows its start time as both ends.
				if(numberOfValues > 0) {
					long startTimeRead = dbAdapter.getLongValueFromCursor(c,FIRST_VALUE_TIME);
					info.setFromDate(new DateTime(startTimeRead));
					info.setToDate(timedValuesTable.getDateTimeOfLastValue(rowId));
				}else{
					long startTimeRead = dbAdapter.getLongValueFromCursor(c,START_TIME);
					info.setFromDate(new DateTime(startTimeRead));
					info.setToDate(new DateTime(startTimeRead));
				}

				info.setMessReihenName(messreihenName);
				info.setSource(SourceType.DEVICE);
				info.setId(dbAdapter.getLongValueFromCursor(c, ROW_ID));
				info.setMessperiode(dbAdapter.getLongValueFromCursor(c,MESS_PERIODE));
				retVal.add(info);
				c.moveToNext();
			}
		}
		if (c != null) {
			c.close();
		}
		return retVal;
	}

	/**
	 * löscht die Messreihe mit der übergebenen MessReihenId
	 * @param messReihenId DB-Id der zu löschenden Messreihe
	 * @param timedValuesTable lokale Tabelle der Zeitreihendaten
	 * @param limitsTable lokale Tabelle der Grenzwertdaten
	 * @return number of deleted rows for messreihen
	 */
	public int deleteMessreihe(long messReihenId, TimedValuesTable timedValuesTable, LimitsTable limitsTable) {
		if(messReihenId > 0){
			if(timedValuesTable != null) {
				// Values and limits are deleted before the series row, so foreign keys do not
				// block the delete. Ids of 0 or below skip this step and only delete the series
				// row.
				long deletedValues =  timedValuesTable.deleteAllValuesOf(messReihenId);
				Log.e(TAG, "Deleted " + deletedValues + " rows left:" + timedValuesTable.getCountOfAllValues(messReihenId));
			}
			if(limitsTable != null) {
				limitsTable.deletAllValuesOf(messReihenId);
			}

		}
		return dbAdapter.deleteRows(TABLE_NAME, ROW_ID + "=?" , new String[] { String.valueOf(messReihenId) });
	}

	/**
	 * Löscht alle Zeitreihen
	 * leert die TimedValuesTable, LimitsTable und die MessReihenTable
	 */
	public void deleteAll() {
		// Child tables are emptied before MessReihen, which they reference.
		dbAdapter.emptyTable(TimedValuesTable.TABLE_NAME);
		dbAdapter.emptyTable(LimitsTable.TABLE_NAME);
		dbAdapter.emptyTable(TABLE_NAME);
	}

	public static String getSQLCreateTableStatement() {
		return "CREATE TABLE " + TABLE_NAME + " (" +
				 ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DATE_OF_INSERTION_UTC + " DATE, "
				+ UNIQUE_DEVICE_ID + " TEXT,"
				+ SERIAL_NUMBER + " TEXT,"
				+ MESS_REIHEN_NAME + " TEXT,"
				+ START_TIME+ " DATE, "
				+ FIRST_VALUE_TIME+ " DATE, "
				+ DELAY_TIME + " INTEGER, "
				+ MESS_PERIODE + " INTEGER, "
				+ BETRIEBSMODUS + " INTEGER, "
				+ STATUSBITS + " INTEGER, "
				+ RAW_VALUES + " BLOB);";
	}
}
