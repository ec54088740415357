/*
 * Opens the "tgsdk_counter.db" database at schema version 1; onCreate and onUpgrade do nothing
 * because CounterQueue creates its own table with CREATE TABLE IF NOT EXISTS.
 */
package com.ixderia.sgsdk.tgsdklib.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class CounterDbHelper extends SQLiteOpenHelper {
    public CounterDbHelper(Context context) {
        super(context, "tgsdk_counter.db", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
