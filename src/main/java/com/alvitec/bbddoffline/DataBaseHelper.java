/*
 * Creates and versions the on-device database that DBAdapter uses, with one table of networks
 * whose five columns are all not null. SQLiteOpenHelper calls onCreate the first time the database
 * is opened and calls onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
package com.alvitec.bbddoffline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper{

	private static final String DATABASE_NAME = "Redes";
	
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE =
			"create table Redes (bssid text not null, "
			+ "nombrered text not null, "
			+ "latitud double not null, "
			+ "longitud double not null, "
			+ "precision integer not null);"; 


	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);		
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DataBaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// The database name is also used as the table name here, which works because both are
		// Redes; an upgrade drops the table and recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
		onCreate(db);

	}

}
