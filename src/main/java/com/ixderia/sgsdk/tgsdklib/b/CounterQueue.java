/*
 * Keeps counter reports in a SQLite table as a first-in, first-out queue with a size limit, behind
 * a process-wide singleton. init() must run first, or getInstance() returns null; the constructor
 * reads the limit from SDK config, creates the table and counts the existing rows. enqueue()
 * stores a report's payload and drops the oldest row once the count reaches the limit; dequeue()
 * reads the row with the smallest id, deletes it and returns the parsed report with that id in
 * sentTime. The in-memory count follows the rows so the table is not recounted on each insert, and
 * if opening the database fails both methods do nothing.
 */
package com.ixderia.sgsdk.tgsdklib.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.request.CounterReport;

import org.json.JSONException;

public class CounterQueue {
    private static CounterQueue instance = null;
    private CounterDbHelper dbHelper = null;
    private SQLiteDatabase database = null;
    private int count = 0;
    /**
     * Static and set by the constructor, which runs only once because init() creates a single
     * instance.
     */
    private static int limit = 100;

    public static synchronized void init(Context context) {
        if (instance == null) instance = new CounterQueue(context);
    }

    public static synchronized CounterQueue getInstance() {
        return instance;
    }

    private CounterQueue(Context context) {
        String counterLimit = TGSDK.getSDKConfig("counterLimit");
        // A missing or empty "counterLimit" gives 100, as does a non-numeric one; "50" gives a
        // limit of 50.
        if (counterLimit == null || counterLimit.length() <= 0) {
            limit = 100;
        } else {
            try {
                limit = Integer.parseInt(counterLimit);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                limit = 100;
            }
        }

        Cursor cursor = null;
        try {
            if (dbHelper == null) {
                dbHelper = new CounterDbHelper(context);
                database = dbHelper.getWritableDatabase();
                database.execSQL("CREATE TABLE IF NOT EXISTS " +
                        "counter_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT);");
            }
            database.beginTransaction();
            cursor = database.rawQuery("SELECT * FROM counter_queue", null);
            if (cursor != null) {
                count = cursor.getCount();
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            TGSDKUtil.debug("counter_queue count : " + String.valueOf(count));
            // With an empty table, deleting its row in SQLITE_SEQUENCE makes AUTOINCREMENT ids
            // start again from 1.
            if (count == 0) {
                database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'counter_queue'");
            }
        } catch (Exception e) {
            // A null dbHelper is the signal that turns enqueue() and dequeue() into no-ops.
            dbHelper = null;
            database = null;
            count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void enqueue(CounterReport counterReport) {
        if (dbHelper == null) return;
        // Reports whose reportable flag is false are never stored.
        if (!counterReport.reportable) return;
        try {
            // drop the oldest entry when the queue is full
            if (count >= limit) {
                // The removed report is discarded; with limit 100 and count 100, the lowest id
                // goes and count drops to 99 before this insert brings it back to 100.
                dequeue();
            }
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("content", counterReport.getPayload());
            // insert returns the new row id, which is kept in sentTime.
            counterReport.sentTime = database.insert("counter_queue", null, values);
            database.setTransactionSuccessful();
            database.endTransaction();
            // Reached only when the insert did not throw; an exception leaves count unchanged.
            count ++;
        } catch (Exception e) {
        }
    }

    public CounterReport dequeue() {
        if (dbHelper == null) return null;
        Cursor cursor = null;
        CounterReport counterReport = null;
        try {
            database.beginTransaction();
            // AUTOINCREMENT ids only grow, so the lowest id is the oldest entry.
            cursor = database.rawQuery("SELECT * FROM counter_queue ORDER BY id ASC LIMIT ?", new String[]{"1"});
            database.setTransactionSuccessful();
            database.endTransaction();
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    final int id = cursor.getInt(cursor.getColumnIndex("id"));
                    final String content = cursor.getString(cursor.getColumnIndex("content"));
                    try {
                        counterReport = CounterReport.fromJson(content);
                        counterReport.reportable = true;
                        // sentTime carries the row id so the delete below removes exactly this
                        // row.
                        counterReport.sentTime = id;
                    } catch (JSONException e) {
                        counterReport = null;
                        e.printStackTrace();
                        // An unreadable row is dropped, so the rows after it can still be sent.
                        database.delete("counter_queue", "id = ?", new String[]{String.valueOf(id)});
                        if (count > 0) count--;
                    }
                }
            }

            if (counterReport == null) {
                // Null means the table was empty or its oldest row could not be parsed.
                return null;
            } else {
                database.beginTransaction();
                database.execSQL("DELETE FROM counter_queue WHERE id = " + String.valueOf(counterReport.sentTime));
                database.setTransactionSuccessful();
                database.endTransaction();
                // The count is never taken below zero, even if it drifted from the table.
                if (count > 0) count--;
                return counterReport;
            }
        } catch (Exception e) {
            // If the delete throws after parsing, its transaction is ended and the report is still
            // returned.
            if (database.inTransaction()) database.endTransaction();
            return counterReport;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
