/*
 * Keeps one row per Bluetooth device in the BLEDevices table, with serial number, generated name,
 * user alias, logger type text, last scan record and UTC insert and update times. addOrUpdateEntry
 * writes scan results by device ID. The lookup methods read single columns by serial number or
 * device ID, and getAllDevices rebuilds GUIBLEDevice objects for devices seen within a given
 * number of days. All access goes through the inherited dbAdapter, whose query already moves the
 * cursor to its first row, so single-value lookups read the first matching row.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.Utilities.BlueDANTypeParser;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.DeviceNameGenerator;
import app.cytelin.com.bluedanble.bluetooth.IEsysBluetoothDevice;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.logger.UnknownLogger;
import app.cytelin.com.bluedanble.models.BLEDeviceWorkingState;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class BLEDeviceTable extends EsysBaseDatabaseTable{

    private static final String TAG = BLEDeviceTable.class.getSimpleName();

    public static final String TABLE_NAME = "BLEDevices";

    public static final String ROW_ID               = "_id";
    /**
     * This is the key for addOrUpdateEntry and isKnownDeviceAddress; the schema declares no unique
     * constraint, so one row per ID comes only from updating before inserting.
     */
    public static final String UNIQUE_DEVICE_ID     = "deviceId";
    public static final String SERIAL_NUMBER        = "serialNumber";
    public static final String NAME                 = "name";
    public static final String ALIAS_NAME           = "alias";
    public static final String LOGGER_TYPE          = "type";
    public static final String LAST_SCAN_RECORDING  = "ExtrasOnScan";
    public static final String DATE_OF_INSERTION_UTC= "insertedUTC";
    /**
     * getAllDevices filters on this column by text comparison and parses it with the pattern
     * yyyy-MM-dd HH:mm:ss.
     */
    public static final String DATE_OF_UPDATE_UTC   = "updatedUTC";

    public BLEDeviceTable(DataBaseAdapter dbAdapter) {
        super(dbAdapter);
    }

    // Quotes a value as an SQL string literal
    private static String toSqlLiteral(String value) {
        // sqlEscapeString wraps the text in single quotes and doubles inner quotes, e.g. ab'c
        // becomes 'ab''c'; String.valueOf turns null into the text "null" instead of failing.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Tries an update by device ID first; only when no row changed is a new row inserted. Alias
     * and insertion time are written only on insert, so a later scan never overwrites an alias the
     * user set.
     */
    public void addOrUpdateEntry (IEsysBluetoothDevice device, String sNumberPart) {
        if(device != null){
            ContentValues values = new ContentValues();

            values.put(BLEDeviceTable.UNIQUE_DEVICE_ID,device.getDeviceID());
            values.put(BLEDeviceTable.SERIAL_NUMBER,    device.getSerialNumber());
            values.put(BLEDeviceTable.NAME,             DeviceNameGenerator.create(device.getName(), device.getType(), sNumberPart));
            values.put(BLEDeviceTable.LAST_SCAN_RECORDING, device.getScanRecord());
            // The type is stored as text and turned back into a LoggerType by
            // BlueDANTypeParser.parseType when read.
            values.put(BLEDeviceTable.LOGGER_TYPE, device.getType().getType().toString());
            String sTimeStamp = TimeUtils.formatTimeForDB(device.getLastUpdateTime());
            values.put(BLEDeviceTable.DATE_OF_UPDATE_UTC, sTimeStamp);

            int iRowsUpdated = dbAdapter.update(TABLE_NAME, values, UNIQUE_DEVICE_ID, device.getDeviceID());
            if (iRowsUpdated > 0) {
                Log.v(TAG, "Updated");

            } else {
                values.put(BLEDeviceTable.ALIAS_NAME, device.getAliasName());
                values.put(BLEDeviceTable.DATE_OF_INSERTION_UTC, sTimeStamp);
                values.put(BLEDeviceTable.DATE_OF_UPDATE_UTC, sTimeStamp);

                if(dbAdapter.insertRowIntoDatabase(TABLE_NAME, values)){
                    Log.v(TAG, "Inserted");
                }
            }
        } else {
            Log.w(TAG, "Add Entry called with null device");
        }
    }

    /**
     * Exports only when an application context exists and it yields a database path for
     * DbHelper.DATABASE_NAME.
     */
    private void exportDBIfPossible(String sFileName) {
        Context context = BlueDANBLEApplication.getContext();
        if (context != null && context.getDatabasePath(DbHelper.DATABASE_NAME) != null) {
            dbAdapter.exportDatabase(sFileName);
        }
    }

    /**
     * checks if the device is already in the list
     * @param deviceID
     * @return true if already in the list
     */
    public boolean isKnownDeviceAddress(String deviceID) {
        Cursor dbGet= dbAdapter.query(TABLE_NAME, new String[]{UNIQUE_DEVICE_ID}, UNIQUE_DEVICE_ID + "=" + toSqlLiteral(deviceID));

        // Either branch closes the cursor before returning.
        if(dbGet != null && dbGet.getCount() > 0) {
            dbGet.close();
            return true;

        } else {
            if(dbGet != null){
                dbGet.close();
            }
            return false;
        }
    }

    /**
     * Returns null when the query gives no cursor or no row, unlike the name and alias lookups,
     * which return an empty string.
     */
    public String getSerialNumberForMacAddress(String macAddress) {
        String serialNumber = null;

        Cursor dbGet = dbAdapter.query(TABLE_NAME, new String[]{UNIQUE_DEVICE_ID, SERIAL_NUMBER}, UNIQUE_DEVICE_ID + "=" + toSqlLiteral(macAddress));
        if(dbGet != null && dbGet.getCount() > 0) {
            serialNumber = dbAdapter.getStringValueFromCursor(dbGet, SERIAL_NUMBER);
        }
        if(dbGet!=null){
            dbGet.close();
        }

        return serialNumber;
    }

    public LoggerType getLoggerTypeForSerialNumber(String serialNumber) {
        // This is the default when no row has the serial number.
        LoggerType loggerType = new UnknownLogger();

        Cursor dbGet = dbAdapter.query(TABLE_NAME, new String[]{SERIAL_NUMBER, LOGGER_TYPE}, SERIAL_NUMBER + "=" + toSqlLiteral(serialNumber));
        if (dbGet!=null && dbGet.getCount() > 0) {
            loggerType = BlueDANTypeParser.parseType(dbAdapter.getStringValueFromCursor(dbGet, LOGGER_TYPE));
        }
        if(dbGet!=null){
            dbGet.close();
        }

        return loggerType;
    }

    public String getNameForSerialNumber(String serialNumber) {
        String sName = "";

        Cursor dbGet = dbAdapter.query(TABLE_NAME, new String[]{SERIAL_NUMBER, NAME}, SERIAL_NUMBER + "=" + toSqlLiteral(serialNumber));
        if(dbGet!=null && dbGet.getCount() > 0) {
            sName = dbAdapter.getStringValueFromCursor(dbGet, NAME);
        }
        if(dbGet!=null){
             dbGet.close();
        }

        return sName;
    }

    /**
     * Returns "" for an unknown serial number, which can't be told apart from a stored empty
     * alias.
     */
    public String getAliasForSerialNumber(String serialNumber) {
        String sAlias = "";

        Cursor dbGet = dbAdapter.query(TABLE_NAME, new String[]{SERIAL_NUMBER, ALIAS_NAME}, SERIAL_NUMBER + "=" + toSqlLiteral(serialNumber));
        if (dbGet != null && dbGet.getCount() > 0) {
            sAlias = dbAdapter.getStringValueFromCursor(dbGet, ALIAS_NAME);
        }
        if(dbGet!=null){
            dbGet.close();
        }

        return sAlias;
    }

    /**
     * The cutoff is now minus the given days in milliseconds: 7 days subtracts 7 × 86,400,000 =
     * 604,800,000 ms. Rows updated at or before that moment are left out because the comparison is
     * strict.
     */
    public ArrayList<GUIBLEDevice>  getAllDevices(long iNumberOfDaysRangeOfDiscovery, DeviceExtrasTable extrasTable) {
        ArrayList<GUIBLEDevice> allDevices = new ArrayList<GUIBLEDevice>();

        //get milliseconds of date minus iNumberOfDaysRangeOfDiscovery
        DateTime timeOfMinus = new DateTime(DateTime.now().getMillis() - (1000l*3600l*24l*iNumberOfDaysRangeOfDiscovery));
        String timeString = TimeUtils.formatTimeForDB(timeOfMinus.getMillis());
        Log.e(TAG, "Time formatted: " + timeString);


        Cursor dbGet = dbAdapter.query(TABLE_NAME, null, DATE_OF_UPDATE_UTC + ">\"" + timeString + "\"");
        dbGet.moveToFirst();
        while(!dbGet.isAfterLast()) {
            String sSerialNumber = dbAdapter.getStringValueFromCursor(dbGet, SERIAL_NUMBER);
            String sDeviceID = dbAdapter.getStringValueFromCursor(dbGet, UNIQUE_DEVICE_ID);
            byte[] scanRecording = dbAdapter.getBlobValueFromCursor(dbGet, LAST_SCAN_RECORDING);
            String sAlias = dbAdapter.getStringValueFromCursor(dbGet, ALIAS_NAME);
            String sLastChanged = dbAdapter.getStringValueFromCursor(dbGet, DATE_OF_UPDATE_UTC);
            DateTime lastUpdate = TimeUtils.getDateTime(sLastChanged, "yyyy-MM-dd HH:mm:ss");

            // Stored rows carry no signal strength, so devices from the table start with RSSI 0.
            int iRSSI = 0;

            String sLoggerType = dbAdapter.getStringValueFromCursor(dbGet, LOGGER_TYPE);
            LoggerType type = BlueDANTypeParser.parseType(sLoggerType);

            GUIBLEDevice device = new GUIBLEDevice(sSerialNumber, sDeviceID, iRSSI, scanRecording);
            device.setAliasName(sAlias);
            String sName  = dbAdapter.getStringValueFromCursor(dbGet, NAME);
            device.setOriginalName(sName);
            // The connecting start time is reset to epoch 0, and the working state is set to NONE,
            // because no connection is in progress for a device loaded from storage.
            device.setConnectingStartTime(new DateTime(0L));
            device.setLastUpdateTime(lastUpdate.getMillis());
            device.setLoggerType(type);
            device.setWorkingState(BLEDeviceWorkingState.NONE);

            // Only logger types that need calibration data get extras. The row ID must be
            // positive, since the cursor helper returns -1 when the column is missing.
            if (device.getLoggerType().needsCalibrationData()) {
                long rowID = dbAdapter.getLongValueFromCursor(dbGet, ROW_ID);
                if (rowID>0 && extrasTable!=null) {
                    DeviceExtras extras = extrasTable.getDeviceExtras(rowID);
                    if (extras!=null) {
                        device.setDeviceExtras(extras);
                    }
                }
            }

            allDevices.add(device);

            dbGet.moveToNext();
        }
        dbGet.close();
        return allDevices;
    }

    /**
     * Updates every row with this serial number and returns how many changed, which is 0 when the
     * serial number is unknown.
     */
    public int setAliasForSerialNumber(String serialNumber, String alias) {
        ContentValues values = new ContentValues();

        values.put(BLEDeviceTable.ALIAS_NAME,   alias);

        return dbAdapter.update(TABLE_NAME, values, SERIAL_NUMBER, serialNumber);
    }

    public long getRowIdOfDevice(String serialNumber) {
        // -1 marks "no row found", so callers can tell it apart from a real AUTOINCREMENT ID,
        // which starts at 1.
        long iRowID = -1;

        Cursor dbGet = dbAdapter.query(TABLE_NAME, new String[]{ROW_ID, SERIAL_NUMBER}, SERIAL_NUMBER + "=" + toSqlLiteral(serialNumber));
        if(dbGet != null && dbGet.getCount() > 0){
            dbGet.moveToFirst();
            iRowID = dbAdapter.getLongValueFromCursor(dbGet, ROW_ID);
        }
        if(dbGet!=null){
            dbGet.close();
        }

        return iRowID;
    }

    public long getCount() {
        long iCount = 0;

        // Counts rows by loading every _id; the result is 0 when no cursor is returned.
        Cursor dbGet = dbAdapter.query(TABLE_NAME, new String[]{"_id"}, null);
        if (dbGet != null) {
            iCount = dbGet.getCount();
            dbGet.close();
        }
        return iCount;
    }

    public static String getSQLCreateTableStatement() {
        // The name, type and update columns are read back by getAllDevices, and ROW_ID links a
        // device to its extras.
        return "CREATE TABLE " + TABLE_NAME + " ("
                + ROW_ID                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UNIQUE_DEVICE_ID      + " TEXT,"
                + SERIAL_NUMBER         + " TEXT,"
                + DATE_OF_INSERTION_UTC + " DATE, "
                + DATE_OF_UPDATE_UTC    + " DATE, "
                + ALIAS_NAME            + " TEXT, "
                + NAME                  + " TEXT,"
                + LOGGER_TYPE           + " TEXT, "  +
                                          LAST_SCAN_RECORDING + " BLOB"
                + ");";
    }
}
