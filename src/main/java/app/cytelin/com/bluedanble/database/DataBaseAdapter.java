package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that represents the DataBase-Adapter. With this Adapter it's possible to:
 * - open and close the database.
 * - insert data to the database.
 * - change data in the database.
 * - delete data in the database.
 * - get a cursor to iterate through a table.
 * - doing other operations like emptying a table, deleting the database, checking for a valid table,
 * - and doing operations with the value of a cursor.
 *
 */
public class DataBaseAdapter
{
    /** Tag for Log File */
    private static final String TAG = DataBaseAdapter.class.getSimpleName();
    public static final String BLUEDAN_BACKEND_TEST_INJECTION_SQLITE_FILE_NAME = "/BlueDAN/TestInjection.sqlite";
    private DbHelper dbHelper;

    /** Database */
    private SQLiteDatabase database;

    /** Context*/
    private Context context;

    // <editor-fold defaultstate="collapsed" desc="Methods">

    /**
     * Constructor
     */
    public DataBaseAdapter(Context context)
    {
        // Initialize context.
        this.context = context;
    }

    /**
     * Open database and initialize connection.
     * @return Returns the adapter to access the database.
     * @throws SQLException Returns an exception if the database could not be reached
     */
    public DataBaseAdapter open() throws SQLException
    {
        Log.i(TAG, "Open()");
        // dbHelper is Initialized and opened.
        dbHelper = new DbHelper(this.context);
        // Every call builds a new helper and opens the database for writing. The helper may create
        // or upgrade the schema here.
        database = dbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Check data base is written and open
     * @param mDBAdapter
     * @return true if it is open
     */
    public static boolean getDbAccess(DataBaseAdapter mDBAdapter)
    {
        // Returns false only for a null adapter or when opening fails. An adapter that is already
        // open is reused as is.
        if (mDBAdapter == null)
        {
            Log.d(TAG, "getDBAccess failed: mDBAdapter == null");
            return false;
        }
        if (!mDBAdapter.isOpen())
        {
            try
            {
                mDBAdapter.open();
            }
            catch (SQLException e)
            {
                Log.e(TAG, "Datenbank konnte nicht erstellt oder geöffnet werden.");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public void importDBIfItExists(String sFileName, String sTargetDBPath) {
        // Needs open() to have run first, because dbHelper is only set there. Import failures are
        // logged and not rethrown.
        File fFile = FileUtils.getTarget(context, sFileName);

        if (fFile != null && fFile.exists()) {
            try {
                dbHelper.importDatabase(fFile.getAbsolutePath(), sTargetDBPath);

                Log.e(TAG, "Import Database erfolgreich (" + fFile.getAbsolutePath() + ")");
            } catch (IOException e) {
                Log.e(TAG, "Import Database fehlgeschlagen (" + fFile.getAbsolutePath() + ") Exception:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Close database
     */
    public void close()
    {
        Log.i(TAG, "Close()");
        // Only the helper is closed; the database field still refers to the old handle.
        dbHelper.close();
    }

    /**
     * Deletes the whole database.
     */
    public void deleteCompleteDatabase()
    {
        if (this.context.deleteDatabase(DbHelper.DATABASE_NAME))
        {
            Log.d(TAG, "Datenbank: bluedandb erfolgreich gelöscht.");
        }
        else
        {
            Log.d(TAG, "Datenbank: bluedandb konnte nicht gelöscht werden.");
        }
    }

    /**
     * Deletes all the data in the specific table.
     * @param sTableName The name of the table where to delete the data.
     */
    public void deleteTable (String sTableName)
    {
        Log.d(TAG, "Lösche Tabelle:" + sTableName);
        database.delete(sTableName, null, null);
    }

    /**
     * Deletes the rows by a keys values in the database
     * @param sTableName Name of the table
     * @param sKey String that represents the name of the column to search for values.
     * @param sValues
     * @return
     */
    public int deleteRows(String sTableName, String sKey, String[] sValues)
    {
        // sKey is a full WHERE clause; any '?' in it is bound from sValues in order.
        return database.delete(sTableName, sKey, sValues);
    }


    public int deleteAllRowsWithIdSmallerThan(String sTableName, long maxID)
    {
        // Uses <=, so the row with id maxID is deleted too.
        return database.delete(sTableName,"_id<=?",new String[]{String.valueOf(maxID)});
    }
    /**
     * Deletes all the data in the specific table.
     * @param sTableName The name of the table where to delete the data.
     * @return true if deletion was successful
     */
    public boolean deleteAllRows(String sTableName)
    {
        // The "1" WHERE clause makes SQLite report the number of deleted rows. An empty table
        // therefore returns false.
        int iRowsDeleted = database.delete(sTableName, "1", null);
        return (iRowsDeleted > 0);
    }

    /**
     * Empty a Table: delete all values from the table.
     * @param sTableName Name of the table where to delete the data.
     */
    public void emptyTable(String sTableName) {
        database.delete(sTableName,null,null);
    }

    //#############################################
    //# Cursor
    //#############################################
    /**
     * Get a long-value out of a cursor.
     * @param dbCursor,Cursor from which to get the value.
     * @param sCursorItem,Name of the Column that holds the value. The value has to be a long-value.
     * @return Returns the long-value from the cursor.
     */
    public long getLongValueFromCursor (Cursor dbCursor, String sCursorItem)
    {
        // The cursor must be positioned on a row. The value -1 is returned when the column does
        // not exist.
        long iReturnValue = -1L;
        // Error-Handling
        int iColumnIndex = -1;
        try
        {
            iColumnIndex = dbCursor.getColumnIndexOrThrow(sCursorItem);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // END_Error-Handling
        // Get correct value
        if(iColumnIndex != -1)
        {
            iReturnValue = dbCursor.getLong(iColumnIndex);
        }
        // END_Get correct value
        return iReturnValue;
    }

    /**
     * Get a float-value out of a cursor.
     * @param dbCursor,Cursor from which to get the float-value.
     * @param sCursorItem,Name of the Column that holds the float-value. The value has to be a float-value.
     * @return Returns the float-value from the cursor.
     */
    public float getFloatValueFromCursor (Cursor dbCursor, String sCursorItem)
    {
        float fReturnValue = 0;
        // Error-Handling
        int iColumnIndex = -1;
        try
        {
            iColumnIndex = dbCursor.getColumnIndexOrThrow(sCursorItem);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // END_Error-Handling
        // Get correct value
        if(iColumnIndex != -1)
        {
            fReturnValue = dbCursor.getFloat(iColumnIndex);
        }
        // END_Get correct value
        return fReturnValue;
    }

    public double getDoubleValueFromCursor (Cursor dbCursor, String sCursorItem)
    {
        double dReturnValue = 0;
        // Error-Handling
        int iColumnIndex = -1;
        try
        {
            iColumnIndex = dbCursor.getColumnIndexOrThrow(sCursorItem);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // END_Error-Handling
        // Get correct value
        if(iColumnIndex != -1)
        {
            dReturnValue = dbCursor.getDouble(iColumnIndex);
        }
        // END_Get correct value
        return dReturnValue;
    }

    /**
     * Get a byte-Array out of a cursor.
     * @param dbCursor,Cursor from which to get the byte-Array.
     * @param sCursorItem,Name of the Column that holds the byte-Array. The value has to be a byte-Array.
     * @return Returns the byte-Array from the cursor.
     */
    public byte[] getBlobValueFromCursor (Cursor dbCursor, String sCursorItem)
    {
        // Stays null when the column does not exist or the stored value is NULL.
        byte[] aiReturnValue = null;
        // Error-Handling
        int iColumnIndex = -1;
        try
        {
            iColumnIndex = dbCursor.getColumnIndexOrThrow(sCursorItem);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // END_Error-Handling
        // Get correct value
        if(iColumnIndex != -1)
        {
            aiReturnValue = dbCursor.getBlob(iColumnIndex);
        }
        // END_Get correct value
        return aiReturnValue;
    }

    /**
     * Get a String value out of a cursor.
     * @param dbCursor,Cursor from which to get the String value.
     * @param sCursorItem,Name of the Column that holds the String value. The value has to be a String value.
     * @return Returns the String value from the cursor.
     */
    public String getStringValueFromCursor (Cursor dbCursor, String sCursorItem)
    {
        // This sentinel comes back when the column is absent. A NULL column can still yield null
        // from getString.
        String sReturnValue = EsysBaseDatabaseTable.INVALID_STRING_VALUE_IN_TABLE;
        // Error-Handling
        int iColumnIndex = -1;
        try
        {
            iColumnIndex = dbCursor.getColumnIndexOrThrow(sCursorItem);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // END_Error-Handling
        // Get correct value
        if(iColumnIndex != -1)
        {
            sReturnValue = dbCursor.getString(iColumnIndex);
        }
        // END_Get correct value
        return sReturnValue;
    }

    /* Some DB's have null in it so we need an extra return value to solve this */
    public String getStringValueFromCursor (Cursor dbCursor, String sCursorItem, String sReturnValue)
    {
        // Error-Handling
        int iColumnIndex = -1;
        try
        {
            iColumnIndex = dbCursor.getColumnIndexOrThrow(sCursorItem);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // END_Error-Handling
        // Get correct value
        if(iColumnIndex != -1)
        {
            // Both SQL NULL and the literal text "null" fall back to the caller's default. A
            // missing column returns the sentinel instead of that default.
            if (!dbCursor.isNull(iColumnIndex))
            {
                String sValue = dbCursor.getString(iColumnIndex);
                if (sValue != null && !sValue.equals("null"))
                {
                    sReturnValue = sValue;
                }
            }
        }
        else
        {
            sReturnValue = EsysBaseDatabaseTable.INVALID_STRING_VALUE_IN_TABLE;
        }
        // END_Get correct value
        return sReturnValue;
    }

    //#############################################
    //# END_Cursor
    //#############################################

    /**
     * Collects the tables that cannot be queried or contain no rows.
     * @param tables names of the tables to check
     * @return the invalid tables
     */
    public ArrayList<String> checkForValidTables(String[] tables)
    {
        ArrayList<String> invalidTables = new ArrayList<String>();

        Cursor dbGet;

        for (String sTable : tables)
        {
            try
            {
                // A limit of 1 is enough to tell whether the table has any row. A missing table
                // throws SQLiteException here and is marked invalid.
                dbGet = database.query(true, sTable,
                        new String[] { "_ROWID_" }, null, null, null, null, null, "1");
            }
            catch (SQLiteException e)
            {
                invalidTables.add(sTable);
                continue;
            }

            // Tables that exist but are empty are also reported as invalid.
            if (dbGet.getCount() <= 0)
            {
                invalidTables.add(sTable);
            }

            dbGet.close();
        }

        return invalidTables;
    }

    /**
     * Insert data into the database.
     * @param TABLE_NAME The name of the table where to insert the data.
     * @param newValues The ContentValues object that holds the data which has
     * to be inserted.
     * @return Returns true if successful and false if not.
     */
    public boolean insertRowIntoDatabase (String TABLE_NAME, ContentValues newValues)
    {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        return (database.insert(TABLE_NAME, null, newValues) != -1);
    }

    /**
     * Saves a new Line for the DB and returns it's RowId.
     * @param sTableName The name of the table where to insert the data.
     * @param newValues The ContentValues object that holds the data which has
     * to be inserted.
     * @return Returns the RowId of the new Entry.
     */
    public long insertRowIntoDatabaseForRowId(String sTableName, ContentValues newValues){
        return database.insert(sTableName, null, newValues);
    }


    /**
     * Update an entry in the database.
     * @param TABLE_NAME The name of the table where to update the data.
     * @param values The ContentValues object where to set the data.
     * @param sKey Key of the table which holds the data that has to be updated.
     * @param sValue The value which has to be updated.
     */
    public int update(String TABLE_NAME, ContentValues values, String sKey, String sValue)
    {
        return database.update(TABLE_NAME, values, sKey + "=?", new String[]{ sValue });
    }

    /**
     * Update an entry in the database with the possibility making a combination with two or more
     * e.g. name=... AND time=...
     * @param TABLE_NAME
     * @param values
     * @param keyValMap e.g. {"name":"...", "time":"..."}
     */
    public int update(String TABLE_NAME, ContentValues values, HashMap<String,String> keyValMap)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("");

        String[] args = null;

        // A null or empty map leaves the WHERE clause empty, which updates every row in the table.
        if (keyValMap != null && keyValMap.size() > 0)
        {
            args = new String[keyValMap.size()];

            int i = 0;
            int arrayCount = 0;
            for (String key : keyValMap.keySet())
            {
                if (i>0)
                {
                    buf.append(" AND ");    //AND for more than one SQL-Command
                }
                // Column names are double-quoted as identifiers. Values are bound through '?', and
                // since keySet and get read the same map, args follow the placeholder order.
                buf.append("\"");
                buf.append(key);
                buf.append("\"");
                buf.append("=?");

                args[arrayCount] = keyValMap.get(key);
                i++;
                arrayCount++;
            }
        }

        return database.update(TABLE_NAME, values, buf.toString() , args);
    }

    public int updateAll(String TABLE_NAME, ContentValues values){
        return database.update(TABLE_NAME, values, null, null);
    }


    /**
     * Queries the database with a where clause and returns the Cursor calling .moveToFirst();
     * @param TABLE_NAME is the name of the table you want to query.
     * @param columns are the columns you want to get from the result.
     * @param sKey is the where clause of the query.
     */
    public Cursor query(String TABLE_NAME, String[] columns, String sKey){
        return query(TABLE_NAME, columns, sKey, null);
    }

    /**
     * Queries the database and returns the Cursor calling .moveToFirst();
     * @param TABLE_NAME is the name of the table you want to query.
     * @param columns are the columns you want to get from the result. If no columns are passed all
     * columns are in the result.
     * @param sKey is the where clause of the query.
     * @param groupBy A filter declaring how to group rows (optional).
     * @return Returns the result of the query.
     */
    public Cursor query(String TABLE_NAME, String[] columns, String sKey, String groupBy){
        return query(TABLE_NAME, columns, sKey, groupBy, null, null);
    }

    /**
     * Queries the database and returns the Cursor calling .moveToFirst();
     * @param TABLE_NAME is the name of the table you want to query.
     * @param columns are the columns you want to get from the result. If no columns are passed all
     * columns are in the result.
     * @param sKey is the where clause of the query.
     * @param groupBy A filter declaring how to group rows (optional).
     * @param having A filter declare which row groups to include in the cursor, if row grouping is
     * being used (optional).
     * @param sortOrder   Specifies the sorting order for the query result (optional).
     * @return Returns a cursor.
     */
    public Cursor query(String TABLE_NAME, String[] columns, String sKey,
                        String groupBy, String having, String sortOrder)
    {
        // Queries are DISTINCT and unlimited. The cursor comes back already on its first row; an
        // empty result is immediately after last.
        Cursor dbGet = database.query(true, TABLE_NAME, columns, sKey, null, groupBy, having, sortOrder, null);

        if (dbGet != null) {
            dbGet.moveToFirst();
        }

        return dbGet;
    }

    /**
     * Check if adapter is open
     * @return
     */
    public boolean isOpen()
    {
        return database != null && database.isOpen();
    }

    public Cursor rawQuery(String sql){
        return rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs){
        // Like query, the cursor is moved to its first row before it is returned.
        Cursor dbGet = database.rawQuery(sql, selectionArgs);

        if (dbGet != null) {
            dbGet.moveToFirst();
        }

        return dbGet;
    }

    public void exportDatabase(String sFileName) {
        try {
            // The copy goes to the root of external storage under sFileName. An IOException is
            // only printed.
            dbHelper.exportDatabase(context.getDatabasePath(DbHelper.DATABASE_NAME).getAbsolutePath()
                    , Environment.getExternalStorageDirectory() + "/" + sFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void beginTransaction()
    {
        dbHelper.beginTransaction();
    }

    public void endTransaction()
    {
        dbHelper.endTransaction();
    }

    public void setTransactionSuccessful()
    {
        dbHelper.setTransactionSuccessful();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void addArrayOfContentValues(String sTableName, ArrayList<ContentValues> arrValues) {

        if (arrValues != null)
        {
            // All inserts share one transaction. A thrown exception skips
            // setTransactionSuccessful, so every insert in the batch is rolled back.
            database.beginTransaction();
            try
            {
                for(ContentValues value:arrValues){
                    // An insert that fails returns -1 instead of throwing, so that row is skipped
                    // while the others still commit.
                    database.insert(sTableName,null,value);
                }
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.e(TAG, "DB Error in addArrayOfContentValues in table: " + sTableName, ex);
            } finally {
                database.endTransaction();
            }
        }
    }

    // </editor-fold>
}
