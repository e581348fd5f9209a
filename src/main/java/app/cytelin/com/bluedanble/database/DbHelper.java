/*
 * Creates and upgrades the SQLite schema by running each table class's CREATE statement, and turns
 * on foreign keys for every connection. The import methods close the helper, copy a file over the
 * database file, then open a writable database and close it again. The transaction methods forward
 * to the writable database, so callers pair beginTransaction with endTransaction and call
 * setTransactionSuccessful in between to commit.
 */
package app.cytelin.com.bluedanble.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Diese Klasse dient der Kommunikation mit der Datenbank
 * Diese Klasse übernimmt das Erstellen, sowie das Updaten der Datenbank
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String TAG = DbHelper.class.getSimpleName();
	public static String DB_FILEPATH = "/data/data/app.cytelin.com.esys.bluedanble/databases/" + DbHelper.DATABASE_NAME;
	/**
	 * Raising this number makes the helper call onUpgrade on existing databases; version 2 adds
	 * the DeviceExtras table.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "bluedandb";

	/**
	 * @param context Kontext der Applikation, von welchem aus die Datenbank angesprochen wird
	 */
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// Runs before onCreate and onUpgrade on each open, so the REFERENCES clauses in the table
		// schemas are enforced.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Create Database under: " + db.getPath());
		db.execSQL(BLEDeviceTable.getSQLCreateTableStatement());
		db.execSQL(OnlineValuesRawTable.getSQLCreateTableStatement());
		db.execSQL(OnlineValuesTable.getSQLCreateTableStatement());
		db.execSQL(MessReihenTable.getSQLCreateTableStatement());
		db.execSQL(LimitsTable.getSQLCreateTableStatement());
		db.execSQL(TimedValuesTable.getSQLCreateTableStatement());
		// DeviceExtras is also created in upgradeToVersion2, so new and upgraded databases end up
		// with the same tables.
		db.execSQL(DeviceExtrasTable.getSQLCreateTableStatement());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "+ newVersion);
		// Using <= lets a version 1 or older database take this step; for example, 1 to 2 runs
		// upgradeToVersion2 once.
		if(oldVersion <= 1) {
			upgradeToVersion2(db);
		}
	}

	private void upgradeToVersion2(SQLiteDatabase db){
		db.execSQL(DeviceExtrasTable.getSQLCreateTableStatement());
	}

	public boolean importDatabase(String dbPath) throws IOException {

		// Closes the open connection before its file is overwritten.
		close();
		File newDb = new File(dbPath);
		File oldDb = new File(DB_FILEPATH);
		if (newDb.exists()) {
			FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
			// Access the copied database so SQLiteHelper will cache it and mark
			// it as created.
			SQLiteDatabase db =  getWritableDatabase();
			if(db != null) {
				db.close();
			}
			return true;
		}
		// The current database file is left unchanged when the source file does not exist.
		return false;
	}


	public boolean importDatabase(String dbPath, String DatabaseFileName) throws IOException {

		close();
		File newDb = new File(dbPath);
		// The copy goes to the caller's path, but getWritableDatabase still opens this helper's
		// own database.
		File oldDb = new File(DatabaseFileName);
		if (newDb.exists()) {
			FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
			// Access the copied database so SQLiteHelper will cache it and mark
			// it as created.
			SQLiteDatabase db =  getWritableDatabase();
			if(db != null) {
				db.close();
			}
			return true;
		}
		return false;
	}


	public boolean exportDatabase(String dbPath, String exportFileName) throws IOException {
		File oldDb = new File(dbPath);
		File newDb = new File(exportFileName);
		if (oldDb.exists()) {
			FileUtils.copyFile(new FileInputStream(oldDb), new FileOutputStream(newDb));
			getWritableDatabase();
			return true;
		}
		// Returns true only when the source file existed and was copied.
		return false;
	}


	public void beginTransaction() {
		// The helper caches its writable database, so begin, setTransactionSuccessful and end act
		// on the same connection.
		SQLiteDatabase db =  getWritableDatabase();
		if(db != null) {
			db.beginTransaction();
		}
	}

	public void endTransaction() {
		SQLiteDatabase db =  getWritableDatabase();
		if(db != null) {
			// Commits only if setTransactionSuccessful was called after beginTransaction;
			// otherwise the changes are rolled back.
			db.endTransaction();
		}
	}

	public void setTransactionSuccessful() {
		SQLiteDatabase db =  getWritableDatabase();
		if(db != null) {
			db.setTransactionSuccessful();
		}
	}
}
