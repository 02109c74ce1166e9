/*
 * Keeps push notifications in one SQLite table. insertNotification stamps each row with the
 * current time and viewed=0. numberOfRows counts rows matching a caller-given condition, such as
 * the unread ones. getAllNotifications reads title, message and date newest first, markAllViewed
 * sets every unread row to 1, and deleteAllNotification empties the table. Raising the version
 * drops the table, so stored rows are lost.
 */
package com.draranor.majdapp.SQLDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The local store of received push notifications (the home screen's unread dot and the notifications tab). */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "notifications.db";
    /**
     * Raising this value runs onUpgrade, which discards every stored notification.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE = "notifications";
    public static final String COL_ID = "id";
    public static final String COL_TITLE = "title";
    public static final String COL_MESSAGE = "message";
    public static final String COL_DATA = "data";
    public static final String COL_DATE = "date";
    public static final String COL_VIEWED = "viewed";

    /**
     * Holds only the three columns the list shows; data and viewed are not loaded.
     */
    public static class NotificationRow {
        public String title;
        public String message;
        public long date;
    }

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, and viewed defaults to 0
        // (unread).
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TITLE + " TEXT, "
                + COL_MESSAGE + " TEXT, "
                + COL_DATA + " TEXT, "
                + COL_DATE + " INTEGER, "
                + COL_VIEWED + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: the old table and its rows are dropped, then rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public long insertNotification(String title, String message, String data) {
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, title);
        values.put(COL_MESSAGE, message);
        values.put(COL_DATA, data);
        // Epoch milliseconds, which getAllNotifications uses for newest-first order.
        values.put(COL_DATE, System.currentTimeMillis());
        values.put(COL_VIEWED, 0);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** Rows matching the where-clause as given by the caller (e.g. "viewed = 0"); null or empty counts all. */
    public int numberOfRows(String where) {
        // The text goes into SQL as written, with no bound arguments. For example, "viewed = 0"
        // counts unread rows, and blank text counts every row.
        String selection = (where == null || where.trim().isEmpty()) ? null : where;
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, selection);
    }

    /** Newest first. */
    public List<NotificationRow> getAllNotifications() {
        List<NotificationRow> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a column throws. Two rows with
        // the same millisecond fall back to id order, so the later insert comes first.
        try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null,
                COL_DATE + " DESC, " + COL_ID + " DESC")) {
            while (c.moveToNext()) {
                NotificationRow row = new NotificationRow();
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing,
                // rather than returning -1.
                row.title = c.getString(c.getColumnIndexOrThrow(COL_TITLE));
                row.message = c.getString(c.getColumnIndexOrThrow(COL_MESSAGE));
                row.date = c.getLong(c.getColumnIndexOrThrow(COL_DATE));
                rows.add(row);
            }
        }
        return rows;
    }

    public void markAllViewed() {
        ContentValues values = new ContentValues();
        values.put(COL_VIEWED, 1);
        // Only rows still at 0 are touched, so the update count equals the number of rows that
        // were unread.
        getWritableDatabase().update(TABLE, values, COL_VIEWED + " = ?", new String[]{"0"});
    }

    public void deleteAllNotification() {
        // A null where-clause deletes every row; AUTOINCREMENT ids still are not reused
        // afterwards.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
