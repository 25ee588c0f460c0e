/*
 * Wraps the Redes table for reading and writing. open must be called before any other method,
 * because it creates the DataBaseHelper and the writable database that every query uses, and close
 * releases them. Writes build their rows through createContentValues from the same five columns.
 * Reads return cursors over those columns, filtered by bssid, by a where clause from the caller,
 * or not filtered at all.
 */
package com.alvitec.bbddoffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBAdapter {

	public static final String KEY_BSSID = "bssid";
	public static final String KEY_NOMBRERED = "nombrered";
	public static final String KEY_LATITUD = "latitud";
	public static final String KEY_LONGITUD = "longitud";
	public static final String KEY_PRECISION = "precision";
	
	private static final String DATABASE_TABLE = "Redes";

	private Context context;
	private SQLiteDatabase database;
	private DataBaseHelper dbHelper;

	public DBAdapter(Context context) {
		this.context = context;
	}

	public DBAdapter open() throws SQLException {
		dbHelper = new DataBaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public long insertar(String bssid, String nombrered, double latitud, 
			double longitud, double precision) {
		ContentValues initialValues = createContentValues(bssid, nombrered, latitud, 
				longitud, precision);
		// Returns the new row id, or -1 if the insert failed.
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	public int updateTodo(String bssid, String nombrered, double latitud, 
			double longitud, double precision) {
		ContentValues updateValues = createContentValues(bssid, nombrered, latitud, 
				longitud, precision);
		// Updates every row whose bssid matches and returns the number of rows changed; it returns
		// 0 when none match.
		return database.update(DATABASE_TABLE, updateValues, KEY_BSSID + "=?",
				new String[] { bssid });
	}
	
	public int borrarTodo() {
		// A null where clause deletes all rows, and the return value is the number of rows
		// deleted.
		return database.delete(DATABASE_TABLE, null, null);
	}

	public Cursor fetchAll() {
		return database.query(DATABASE_TABLE, new String[] { KEY_BSSID,
				KEY_NOMBRERED, KEY_LATITUD, KEY_LONGITUD, KEY_PRECISION }, null, null,
				null, null, null);
	}

	public Cursor fetchTodo(String bssid) throws SQLException {
		Cursor mCursor =
				database.query(true, DATABASE_TABLE, new String[] {
						KEY_BSSID, KEY_NOMBRERED, KEY_LATITUD, KEY_LONGITUD, KEY_PRECISION }, KEY_BSSID + "=?",
								new String[] { bssid }, null, null, null, null);
		if (mCursor != null) {
			// Moves to the first row so callers can read it at once; when no row matches,
			// moveToFirst returns false and the cursor is empty.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor obtenerRedes(String peticion) throws SQLException {

		String[] campos = new String[] {KEY_BSSID, KEY_NOMBRERED, KEY_LATITUD, KEY_LONGITUD, KEY_PRECISION};
		
		// peticion is used as the raw selection with no bound arguments; a null peticion returns
		// every row, and distinct drops duplicate rows.
		Cursor mCursor = database.query(true, DATABASE_TABLE, campos,  
				peticion, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	private ContentValues createContentValues(String bssid, String nombrered, double latitud,
			double longitud, double precision) {
		ContentValues values = new ContentValues();
		values.put(KEY_BSSID, bssid);
		values.put(KEY_NOMBRERED, nombrered);
		values.put(KEY_LATITUD, latitud);
		values.put(KEY_LONGITUD, longitud);
		values.put(KEY_PRECISION, precision);
		return values;
	}
}
