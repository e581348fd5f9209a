/*
 * Stores and reads per-sensor-type values that belong to a row of the OnlineRawValues table,
 * through the DataBaseAdapter held by the base class. Writes go through addEntry, which leaves the
 * extra column empty. Reads either count all rows or collect every row for one raw-value key,
 * which can be narrowed to one sensor type. Every read closes its cursor before returning, and the
 * list readers return an empty list, never null, when nothing matches. The static create statement
 * defines the schema that the column constants must match.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import app.cytelin.com.bluedanble.datatypes.OnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;

import java.util.ArrayList;

public class OnlineValuesTable extends EsysBaseDatabaseTable
{
    public final static String TABLE_NAME = "OnlineValues";
    public final static String ROW_ID = "_id";
    public final static String FKEY_TO_RAW_VALUE = "fkIdToRawValue";
    public final static String VALUE = "value";
    public final static String TYPE = "type";
    public final static String EXTRA = "extra";
    private final static String TAG = "OnlineValuesTable";


    public OnlineValuesTable(DataBaseAdapter dbAdapter)
    {
        super(dbAdapter);
    }

    public void addEntry(OnlineValue onlineValue)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FKEY_TO_RAW_VALUE, onlineValue.getForeignKey());
        contentValues.put(VALUE, onlineValue.getValue());
        // The sensor type is stored as its integer ID, and the readers turn it back into a type
        // with SensorType.fromInt.
        contentValues.put(TYPE, onlineValue.getSensorType().getID());

        // A failed insert is only logged, so the caller gets no signal about whether the row was
        // written.
        if(dbAdapter.insertRowIntoDatabase(TABLE_NAME, contentValues))
        {
            Log.v(TAG,"inserted");
        }
        else
        {
            Log.v(TAG,"insert failed");
        }
    }

    public int getCount()
    {
        // A null selection matches every row, so the count covers the whole table; a null cursor
        // yields 0.
        Cursor cursor = dbAdapter.query(TABLE_NAME, null, null);
        int result = 0;
        if(cursor != null)
        {
           result = cursor.getCount();
           cursor.close();
        }
        return result;
    }

    /**
     * All values of the given sensor type that belong to the raw value fkId.
     */
    public ArrayList<OnlineValue> getValueOfSensorType(int fkId, SensorType sensorType)
    {
        ArrayList<OnlineValue> onlineValueList = new ArrayList<OnlineValue>();
        // Both the key and the type ID are bound as text parameters rather than concatenated into
        // the SQL.
        Cursor cursor = dbAdapter.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + FKEY_TO_RAW_VALUE + "=? AND " + TYPE + "=?",
                new String[]{String.valueOf(fkId), String.valueOf(sensorType.getID())});

        if(cursor != null && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                // The foreign key comes from the argument rather than from the row, since the
                // WHERE clause only returns rows where they are equal.
                onlineValueList.add(new OnlineValue(fkId,
                        dbAdapter.getDoubleValueFromCursor(cursor, VALUE),
                        SensorType.fromInt((int)dbAdapter.getLongValueFromCursor(cursor, TYPE))));
                cursor.moveToNext();
            }
        }

        if(cursor != null)
        {
            cursor.close();
        }
        return onlineValueList;
    }

    /**
     * giving ForeignKey to rawValueTable
     * @param id the ForeignKey to the raw value
     * @return ArrayList of all Values with given id
     */
    public ArrayList<OnlineValue> getValue(Long id)
    {
        ArrayList<OnlineValue> onlineValueList = new ArrayList<OnlineValue>();
        // The key is written into the selection as a quoted literal, so for id 42 the filter reads
        // fkIdToRawValue="42"; a null id becomes the text null.
        Cursor cursor = dbAdapter.query(TABLE_NAME,null,FKEY_TO_RAW_VALUE+"=\""+id+"\"");

        if(cursor != null && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                onlineValueList.add(new OnlineValue(
                        id,
                        dbAdapter.getDoubleValueFromCursor(cursor, VALUE),
                        SensorType.fromInt((int)dbAdapter.getLongValueFromCursor(cursor, TYPE))));
                cursor.moveToNext();
            }
        }

        if(cursor != null)
        {
            cursor.close();
        }
        return onlineValueList;
    }



    public static String getSQLCreateTableStatement()
    {
        // ON DELETE CASCADE ties each value to its OnlineRawValues row, so deleting that row also
        // removes its values when SQLite foreign key enforcement is on.
        return "CREATE TABLE " + TABLE_NAME +" " +
                "(" + ROW_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FKEY_TO_RAW_VALUE +" INTEGER, " +
                VALUE +" TEXT, " +
                TYPE +" INTEGER, " +
                EXTRA +" TEXT, " +
                "FOREIGN KEY(" + FKEY_TO_RAW_VALUE+") REFERENCES OnlineRawValues(" + ROW_ID +") ON DELETE CASCADE" +
                ");";
    }


}
