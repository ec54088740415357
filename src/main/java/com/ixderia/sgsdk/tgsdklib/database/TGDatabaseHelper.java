/*
 * Counts how many ads were shown today, using the show_ad_times table of one process-wide SQLite
 * database. setup must run before getInstance returns anything but null. The constructor opens the
 * database, creates the table, deletes rows seven or more days old and loads today's count into
 * showADTimes. addNewShowAD first deletes old rows, then inserts a row stamped with today's GMT
 * day and counts again. If opening fails, _db stays null, every call skips the database, and the
 * cached count stays 0.
 */
package com.ixderia.sgsdk.tgsdklib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TGDatabaseHelper {

	// private
	private DatabaseOpenHelper _dbHelper = null;
	private SQLiteDatabase _db = null;

	private static TGDatabaseHelper _instance;

	public static synchronized void setup(Context context) {
		if (_instance == null) {
			_instance = new TGDatabaseHelper(context);
		}
	}

	public static TGDatabaseHelper getInstance() {
		return _instance;
	}

	/**
	 * Moves the current time by the given number of days and formats it as yyyyMMdd in GMT. For
	 * example, -7 gives the GMT day seven days before today, and 0 leaves the calendar unchanged.
	 */
	private String getDayStr(int days) {
		Calendar myCal = Calendar.getInstance();
		if (days != 0) {
			myCal.add(Calendar.DATE, days);
		}

		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		dayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));// GMT
		return dayFormat.format(myCal.getTime());
	}

	private String getToday() {
		return getDayStr(0);
	}

	private int showADTimes;

	private TGDatabaseHelper(Context context) {
		showADTimes = 0;

		try {

			if (null == _dbHelper) {
				_dbHelper = new DatabaseOpenHelper(context);
				_db = _dbHelper.getWritableDatabase();
			}

			initShowADTimesTable();

		} catch (SQLiteException e) {
			_dbHelper = null;
			_db = null;
		}
	}

	private void cleanShowADTimesTable() {
		if (null != _db) {
			try {
				// Rows stamped on or before day -7 are deleted, which leaves only days -6 through
				// today in the table.
				String weekAgoStr = getDayStr(-7);
				String sql = String.format("DELETE FROM `show_ad_times` WHERE `ts`<='%s';", weekAgoStr);
				_db.execSQL(sql);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts today's rows and caches the result in showADTimes. On a SQLite error the previous
	 * cached value is returned unchanged.
	 */
	private int refreshShowADTimesTable() {

		if (null != _db) {

			try {
				String todayStr = getToday();
				String sql = String.format("SELECT COUNT(1) FROM `show_ad_times` WHERE `ts`='%s';", todayStr);
				Cursor cursor = _db.rawQuery(sql, null);

				if (null != cursor) {
					// COUNT always yields exactly one row, so moveToFirst lands on it before
					// getInt(0) reads the count.
					cursor.moveToFirst();
					showADTimes = cursor.getInt(0);
					cursor.close();
				} else {
					showADTimes = 0;
				}

				TGSDKUtil.debug("Today you have showed " + String.valueOf(showADTimes) + " ADs");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}

		return showADTimes;
	}

	private void initShowADTimesTable() {

		if (null != _db) {

			try {
				String sql = "CREATE TABLE IF NOT EXISTS show_ad_times (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "ts INTEGER NOT NULL, " + "ad VARCHAR(32) NOT NULL" + ");";
				_db.execSQL(sql);

				// Old rows are pruned before counting, so the first count is taken on a table
				// already trimmed to the last week.
				cleanShowADTimesTable();

				refreshShowADTimesTable();
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns today's count including the new row. adName goes through String.valueOf, so a null
	 * name is stored as the text null.
	 */
	public int addNewShowAD(String adName) {

		if (null != _db) {

			cleanShowADTimesTable();

			try {
				String todayStr = getToday();
				String sql = "INSERT INTO `show_ad_times` (`ts`, `ad`) VALUES (?, ?);";
				_db.execSQL(sql, new Object[] { todayStr, String.valueOf(adName) });
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}

		return refreshShowADTimesTable();
	}

	public int getShowADTimes() {
		return showADTimes;
	}

}
