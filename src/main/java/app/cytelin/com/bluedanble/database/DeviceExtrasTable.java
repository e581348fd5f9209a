package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.Calibration;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;

import org.joda.time.DateTime;

public class DeviceExtrasTable extends EsysBaseDatabaseTable{

	public static final String TABLE_NAME = "DeviceExtras";
	private static String TAG = DeviceExtrasTable.class.getSimpleName();

	public static final String  ROW_ID                 = "_id";
	/**
	 * The column name is shared with LimitsTable, but here it references BLEDevices(_id), not a
	 * raw value.
	 */
	public static final String  FKEY_TO_BLEDEVICE_ID     = "fkIdToRawValue";
	public final static String  NACH_KOMMA_STELLEN       = "Nachkommastellen";
	public final static String  UNIT                     = "Unit";
	public final static String  MESSBEREICH_MIN           = "MessbereichMin";
	public final static String  MESSBEREICH_MAX           = "MessbereichMax";
	public final static String  ADC_MIN                  = "AdcMin";
	public final static String  ADC_MAX                  = "AdcMax";
	public final static String  DATE_OF_INSERTION_UTC    = "insertedUTC";

	/**
	 * @param dba übernimmt Datenbankadapter für Datenbankzugriffe
	 */
	public DeviceExtrasTable(DataBaseAdapter dba) {
		super(dba);
	}

	/**
	 * Anzahl aller Einträge in der Extras Tabelle
	 * @return long Anzahl der Daten in der Extras Tabelle
	 */
	public long getCount() {
		Cursor c = dbAdapter.query(TABLE_NAME, null, null);
		long ret = 0;
		if(c != null) {
			// The count is read from the cursor, so moving to the first row does not change the
			// result; an empty table gives 0.
			c.moveToFirst();
			ret = c.getCount();
			c.close();
		}
		return ret;
	}

	/**
	 * Liest Kalibrierdaten für das Gerät mit der gegebenen ID aus der Datenbank
	 * @param deviceIdInDatabase ist die technische Datenbank ID
	 * @return DeviceExtras die Kalibrierdaten aus der Datenbank
	 */
	public DeviceExtras getDeviceExtras(long deviceIdInDatabase) {
		// The id is a long, so concatenating it into the clause cannot inject SQL.
		Cursor c = dbAdapter.query(TABLE_NAME, null, FKEY_TO_BLEDEVICE_ID + " = " + deviceIdInDatabase);
		DeviceExtras retVal = null;

		// Null is returned when there is no row for the device; with several rows only the first
		// one is used.
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			// Stored values are narrowed to int, so anything outside the int range is truncated.
			int nchKoStellen      = (int) dbAdapter.getLongValueFromCursor(c, NACH_KOMMA_STELLEN);
			String unit           = dbAdapter.getStringValueFromCursor(c, UNIT);
			int messbereichMin    = (int) dbAdapter.getLongValueFromCursor(c, MESSBEREICH_MIN);
			int messbereichMax    = (int) dbAdapter.getLongValueFromCursor(c, MESSBEREICH_MAX);
			int adcMin            = (int) dbAdapter.getLongValueFromCursor(c, ADC_MIN);
			int adcMax            = (int) dbAdapter.getLongValueFromCursor(c, ADC_MAX);
			retVal = new DeviceExtras(deviceIdInDatabase, nchKoStellen, unit, messbereichMin, messbereichMax, adcMin, adcMax);
		}
		if(c != null) {
			c.close();
		}
		return retVal;
	}

	/**
	 * Prüft ob bereits ein Kalibriereintrag existiert
	 * @param longidFromDb ist die Datenbank ID des Gerätes
	 * @return boolean existiert ein Eintrag in der Datenbank für die gegebene ID
	 */
	public boolean doesEntryExistsFor(long longidFromDb) {
		Cursor c = dbAdapter.query(TABLE_NAME, null, FKEY_TO_BLEDEVICE_ID + " = " + longidFromDb);
		boolean retVal = false;
		if(c != null && c.getCount() > 0) {
			retVal = true;
		}
		if(c != null) {
			c.close();
		}
		return retVal;
	}

	/**
	 * löscht einen Eintrag in der Datenbank für die gegebene ID
	 * @param longidFromDb ist die Datenbank ID des Gerätes
	 * @return Anzahl der gelöschten Einträge
	 */
	public int deleteEntryFor(int longidFromDb) {
		// Every row for the device is removed, and the return value is how many rows that was.
		return dbAdapter.deleteRows(TABLE_NAME, FKEY_TO_BLEDEVICE_ID + "= ? ", new String[] { String.valueOf(longidFromDb)});
	}

	/**
	 * Aktualisiert die Daten in der Extras Tabelle
	 * @param deviceIdInDatabase technische Geräte-ID in der Geräte Tabelle
	 * @param calibration gibt die zu übernehmenden DeviceExtras Daten an
	 * @param insertionTime Datum- und Uhrzeit für den Zeitstempel
	 * @return true, wenn das Update der Daten erfolgreich gelaufen ist
	 */
	public boolean updateEntry(long deviceIdInDatabase, Calibration calibration, DateTime insertionTime ) {
		if(calibration!=null) {
			ContentValues values = new ContentValues();
			values.put(NACH_KOMMA_STELLEN, calibration.getNachkommaStellen());
			values.put(UNIT, calibration.getUnit());
			// insertionTime must not be null. addEntry uses the current time instead.
			values.put(DATE_OF_INSERTION_UTC, TimeUtils.formatTimeForDB(insertionTime.getMillis()));
			values.put(MESSBEREICH_MIN, calibration.getMessBereichMin());
			values.put(MESSBEREICH_MAX, calibration.getMessBereichMax());
			values.put(ADC_MIN, calibration.getAdcMin());
			values.put(ADC_MAX, calibration.getAdcMax());
			if (dbAdapter.update(TABLE_NAME, values, FKEY_TO_BLEDEVICE_ID, deviceIdInDatabase + "") > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Schreibt DeviceExtras Daten in die ExtrasTabelle
	 * @param deviceIdInDatabase technische Geräte-ID in der Geräte Tabelle
	 * @param calibrationToWrite die zu schreibenden DeviceExtras Daten
	 * @return true, wenn die Daten der kalibrieren Variablen in die Datenbank geschrieben wurden
	 */
	public boolean addEntry(long deviceIdInDatabase, Calibration calibrationToWrite) {
		if(calibrationToWrite!=null) {
			ContentValues values = new ContentValues();
			// Nothing stops a second row for the same device; doesEntryExistsFor lets callers
			// check for one first.
			values.put(FKEY_TO_BLEDEVICE_ID, deviceIdInDatabase);
			values.put(NACH_KOMMA_STELLEN, calibrationToWrite.getNachkommaStellen());
			values.put(UNIT, calibrationToWrite.getUnit());
			values.put(DATE_OF_INSERTION_UTC, TimeUtils.formatTimeForDB(DateTime.now().getMillis()));
			values.put(MESSBEREICH_MIN, calibrationToWrite.getMessBereichMin());
			values.put(MESSBEREICH_MAX, calibrationToWrite.getMessBereichMax());
			values.put(ADC_MIN, calibrationToWrite.getAdcMin());
			values.put(ADC_MAX, calibrationToWrite.getAdcMax());
			return dbAdapter.insertRowIntoDatabase(TABLE_NAME, values);
		}
		return false;
	}


	public static String getSQLCreateTableStatement() {
		return "CREATE TABLE " + TABLE_NAME + " (" +
				 ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FKEY_TO_BLEDEVICE_ID + " INTEGER, "
				+ NACH_KOMMA_STELLEN + " INTEGER, "
				+ UNIT + " STRING, "
				+ MESSBEREICH_MAX + " INTEGER, "
				+ MESSBEREICH_MIN + " INTEGER, "
				+ ADC_MIN + " INTEGER, "
				+ ADC_MAX + " INTEGER, "
				+ DATE_OF_INSERTION_UTC + " DATE, "
				+ "FOREIGN KEY("+ FKEY_TO_BLEDEVICE_ID + ") REFERENCES BLEDevices(_id)" + ");";
	}
}
