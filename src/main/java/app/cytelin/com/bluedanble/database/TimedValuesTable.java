/*
 * Stores time-stamped sensor values grouped under a measurement series key, through the
 * DataBaseAdapter held by the base class. Rows are added one at a time with addEntry, or in bulk
 * with addArrayOfContentValues, which first stamps the series key onto each prepared row. Every
 * read is filtered by that series key and binds it as a parameter: a row count, a page that can be
 * ordered newest first, the newest timestamp, and the minimum and maximum per type. Each read
 * closes its cursor before returning. The static create statement defines the matching schema.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;

import app.cytelin.com.bluedanble.datatypes.MessreiheMinMax;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class TimedValuesTable extends EsysBaseDatabaseTable
{
    public final static String TABLE_NAME = "TimedValues";
    public final static String ROW_ID = "_id";
    public final static String FKEY_TO_MESSREIHE = "fkIdToMessReihe";
    public final static String TIME_STAMP_UTC = "TimeUtc";
    public final static String VALUE = "value";
    public final static String TYPE = "type";
    public final static String EXTRA = "extra";
    private final static String TAG = "TimedValuesTable";


    public TimedValuesTable(DataBaseAdapter dbAdapter)
    {
        super(dbAdapter);
    }

    /**
     * Returns whatever row id the adapter reports for the insert; the extra column is left unset.
     */
    public long addEntry(long foreignIDKey, TimedOnlineValue onlineValue)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FKEY_TO_MESSREIHE, foreignIDKey);
        contentValues.put(TIME_STAMP_UTC, onlineValue.getUtcTime());
        contentValues.put(VALUE, onlineValue.getValue());
        contentValues.put(TYPE, onlineValue.getSensorType().getID());

        return dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, contentValues);
    }


    /**
     * Changes the passed ContentValues in place, so the caller's objects carry the series key
     * afterwards. A null list skips the stamping but is still handed to the adapter.
     */
    public void addArrayOfContentValues(ArrayList<ContentValues> cvArray, long foreignIDKey)
    {
        if(cvArray != null)
        {
            for(ContentValues contentValues : cvArray)
            {
                contentValues.put(FKEY_TO_MESSREIHE, foreignIDKey);
            }
        }
        dbAdapter.addArrayOfContentValues(TABLE_NAME, cvArray);
    }

    public long getCountOfAllValues(long foreignID)
    {
        // The count column is read back by its literal expression text, so the name read below
        // must match this string exactly.
        String sql = "SELECT "+ "Count('"+ TABLE_NAME + "')" + " FROM " + TABLE_NAME + " WHERE " + FKEY_TO_MESSREIHE + "=?";
        Cursor cursor = dbAdapter.rawQuery(sql,new String[]{String.valueOf(foreignID)});

        long count = 0;
        if(cursor != null)
        {
            // An aggregate without GROUP BY yields exactly one row even when nothing matches, so
            // moveToFirst always finds a row and an empty series counts 0. Count of a constant
            // literal counts every matching row, because the literal is never null.
            cursor.moveToFirst();
            count = dbAdapter.getLongValueFromCursor(cursor, "Count('"+ TABLE_NAME + "')");
            cursor.close();
        }
        return count;
    }

    /**
     * With a limit of 0 or less, no LIMIT clause is added and offset is ignored, so every row of
     * the series comes back. For example, limit 50, offset 100 and orderedDESC true skip the 100
     * newest values and return the next 50, newest first. Without orderedDESC the SQL sets no
     * order.
     */
    public ArrayList<TimedOnlineValue> getPackagedValuesFromMessReihe(long foreignIDKey, int offset, int limit, boolean orderedDESC)
    {
        ArrayList<TimedOnlineValue> result = new ArrayList<TimedOnlineValue>();

        String sql = "SELECT ";
        sql += ROW_ID +", ";
        sql += FKEY_TO_MESSREIHE +", ";
        sql += TIME_STAMP_UTC +", ";
        sql += VALUE+", ";
        sql += TYPE+" ";
        sql += "FROM "+ TABLE_NAME+" WHERE "+FKEY_TO_MESSREIHE+" =?";
        if(orderedDESC)
        {
            sql += " ORDER BY "+TIME_STAMP_UTC+" DESC ";
        }
        if(limit > 0)
        {
            sql += " LIMIT " + limit + " OFFSET "+offset;
        }

        Cursor cursor = dbAdapter.rawQuery(sql,new String[]{String.valueOf(foreignIDKey)});
        // An empty result leaves the list empty, and the cursor is still closed below.
        if(cursor != null && cursor.getCount() > 0)
        {
            // move cursor on first item
            cursor.moveToFirst();

            // while cursor is not after last item
            while (!cursor.isAfterLast())
            {
                long time       = dbAdapter.getLongValueFromCursor(cursor, TIME_STAMP_UTC);
                double value    = dbAdapter.getDoubleValueFromCursor(cursor, VALUE);
                SensorType type = SensorType.fromInt((int)dbAdapter.getLongValueFromCursor(cursor, TYPE));

                // Each value keeps its type and time but not the series key.
                TimedOnlineValue onlineValue = new TimedOnlineValue(value, type, time);
                result.add(onlineValue);

                cursor.moveToNext();
            }
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return result;
    }

    public DateTime getDateTimeOfLastValue(long foreignIDKey)
    {
        String sql = "SELECT ";
        sql += ROW_ID +", ";
        sql += FKEY_TO_MESSREIHE +", ";
        sql += TIME_STAMP_UTC +", ";
        sql += VALUE +", ";
        sql += TYPE +" ";
        // Sorting by time in descending order with LIMIT 1 picks the newest value of the series.
        sql += "FROM "+ TABLE_NAME +" WHERE "+ FKEY_TO_MESSREIHE +" =? ORDER BY "+ TIME_STAMP_UTC +" DESC LIMIT 1";

        // Stays 0 when the series has no values, so the result is then the DateTime at epoch
        // millisecond zero rather than null.
        long time = 0;

        Cursor cursor = dbAdapter.rawQuery(sql,new String[]{String.valueOf(foreignIDKey)});
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            // get first item
            time = dbAdapter.getLongValueFromCursor(cursor, TIME_STAMP_UTC);
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return new DateTime(time);
    }


    /**
     * Removes every value row of the series and returns the adapter's delete result.
     */
    public long deleteAllValuesOf(long foriegnIDKey)
    {
        String id = String.valueOf(foriegnIDKey);

        StringBuilder stringBuilder = new StringBuilder(FKEY_TO_MESSREIHE);
        stringBuilder.append("=?");

        return dbAdapter.deleteRows(TABLE_NAME, stringBuilder.toString(), new String[]{id});
    }

    /**
     * @return a MessreiheMinMax Object or null if no values are present
     */
    public MessreiheMinMax getMinMaxValues(long foreignIDKey)
    {
        // The first pass collects each distinct sensor type stored for the series; a separate
        // min/max query then runs for each type.
        String sql = "SELECT DISTINCT "+ TYPE +" FROM "+ TABLE_NAME +" WHERE "+ FKEY_TO_MESSREIHE +" = ?";

        MessreiheMinMax messreiheMinMax = null;

        Cursor cursorTypen = dbAdapter.rawQuery(sql, new String[]{String.valueOf(foreignIDKey)});
        if(cursorTypen != null && cursorTypen.getCount() > 0)
        {
            messreiheMinMax = new MessreiheMinMax();
            cursorTypen.moveToFirst();
            while (!cursorTypen.isAfterLast())
            {
                long type = dbAdapter.getLongValueFromCursor(cursorTypen, TYPE);
                // VALUE is a TEXT column, so Min and Max compare its values as numbers and give
                // them back as the stored text.
                sql = "SELECT "+ TYPE +", "+"CAST(Max(CAST("+ VALUE +" AS REAL)) AS TEXT) AS Maxi"+", "+"CAST(Min(CAST("+ VALUE +" AS REAL)) AS TEXT) AS Mini"+" FROM "+ TABLE_NAME +" WHERE "+ FKEY_TO_MESSREIHE +"=? AND "+ TYPE +"=?";
                // For example, the stored texts "9.5" and "10" compare as text with "9.5" higher,
                // but after the REAL cast the maximum is 10 and the minimum 9.5.
                Cursor cursorMinMax = dbAdapter.rawQuery(sql, new String[]{String.valueOf(foreignIDKey), String.valueOf(type)});

                if(cursorMinMax != null && cursorMinMax.getCount() > 0)
                {
                    cursorMinMax.moveToFirst();

                    String minValue = dbAdapter.getStringValueFromCursor(cursorMinMax,"Mini");
                    String maxValue = dbAdapter.getStringValueFromCursor(cursorMinMax,"Maxi");
                    // The type is read back as a long and cast to int for SensorType.fromInt, the
                    // same way the other readers do it.
                    messreiheMinMax.add(SensorType.fromInt((int)type), minValue, maxValue);

                    cursorMinMax.close();
                }
                cursorTypen.moveToNext();
            }
        }
        if(cursorTypen != null)
        {
            cursorTypen.close();
        }
        return messreiheMinMax;
    }

    public static String getSQLCreateTableStatement()
    {
        // The time column is declared DATE, but the readers read it back as a long, and
        // getDateTimeOfLastValue treats it as epoch milliseconds. Unlike OnlineValues, the series
        // key declares no ON DELETE action, so a series' values are removed through
        // deleteAllValuesOf.
        return "CREATE TABLE " + TABLE_NAME +" " +
                "(" + ROW_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FKEY_TO_MESSREIHE +" INTEGER, " +
                TIME_STAMP_UTC +" DATE, " +
                VALUE +" TEXT, " +
                TYPE +" INTEGER, " +
                EXTRA + " TEXT, " +
                "FOREIGN KEY(" + FKEY_TO_MESSREIHE + ") REFERENCES MessReihen(_id)" +
                ");";
    }

}
