/*
 * Opens the SQLite file tgsdk.db at schema version 1. onCreate and onUpgrade do nothing, so tables
 * are created later by TGDatabaseHelper with CREATE TABLE IF NOT EXISTS.
 */
package com.ixderia.sgsdk.tgsdklib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseOpenHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "tgsdk.db";
	private final static int DATABASE_VERSION = 1;

	public DatabaseOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
