/*
 * Keeps bookmarks and received notifications in one SQLite database whose columns are all text.
 * Writes name a table and a list of columns, usually taken from a sample JSON object by
 * getColumns, and copy those keys from a JSON object into one row. Reads run a query and pass the
 * cursor to readRows, which turns every row into a JSON object and closes the cursor. query and
 * getNotifications sort by rowid descending, so the most recently inserted row comes first.
 */
package com.fenberel.hamaraapp.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite store for bookmarks (news, videos and radio stations) and received push notifications.
 * Every column is text, and rows are handed out as JSON objects keyed by column name.
 */
public class BookmarkStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hamaraapp.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates both
     * tables, so stored bookmarks and notifications are lost.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_BOOKMARKS = "bookmarks";
    private static final String TABLE_NOTIFICATION = "notification";

    public BookmarkStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "data" holds the bookmarked item's whole JSON text.
        db.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " (id TEXT, type TEXT, data TEXT)");
        // Notification rows use flag "0" for unread and "1" for read, as getNotificationCount and
        // markAllAsRead expect.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " (alert_title TEXT, alert_message TEXT,"
                + " data TEXT, date TEXT, flag TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        onCreate(db);
    }

    /**
     * Returns the keys of a sample row in their order, for example
     * {"id":"","type":"","data":""} gives id, type, data. Unparsable text gives no columns.
     */
    public String[] getColumns(String templateJson) {
        List<String> columns = new ArrayList<>();
        try {
            Iterator<String> keys = new JSONObject(templateJson).keys();
            while (keys.hasNext()) {
                columns.add(keys.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columns.toArray(new String[columns.size()]);
    }

    /**
     * Stores one row made of the named columns of json. Keys of json that are not named are left
     * out, and a named key missing from json is stored as "". Returns the new row id, or -1.
     */
    public long insert(String table, JSONObject json, String[] columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            // optString gives "" for a missing key and the text form of numbers and nested
            // objects, so every value fits the text columns.
            values.put(column, json.optString(column));
        }
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * True when table has a row whose id column equals id.
     */
    public boolean exists(String table, String id) {
        // Table names cannot be bound as ? arguments, so table is joined into the SQL text while
        // id is bound.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + table + " WHERE id = ? LIMIT 1", new String[]{id});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes every row of table whose column equals value. Returns the number of rows deleted.
     */
    public int delete(String table, String column, String value) {
        // Deleting a value that is not stored changes nothing and returns 0.
        return getWritableDatabase().delete(table, column + " = ?", new String[]{value});
    }

    /**
     * Rows of table whose column equals value, newest first. A limit of 0 returns every row from
     * start on.
     */
    public JSONArray query(String table, String column, String value, int start, int limit) {
        String sql = "SELECT * FROM " + table + " WHERE " + column + " = ? ORDER BY rowid DESC";
        if (limit > 0) {
            // For example start 20 and limit 10 give rows 21 to 30 of the newest-first order.
            sql += " LIMIT " + limit + " OFFSET " + start;
        } else if (start > 0) {
            // SQLite needs a LIMIT before an OFFSET, and LIMIT -1 means no upper bound.
            sql += " LIMIT -1 OFFSET " + start;
        }
        return readRows(getReadableDatabase().rawQuery(sql, new String[]{value}));
    }

    /**
     * Every stored notification, newest first.
     */
    public JSONArray getNotifications() {
        return readRows(getReadableDatabase().rawQuery(
                "SELECT * FROM " + TABLE_NOTIFICATION + " ORDER BY rowid DESC", null));
    }

    /**
     * The number of unread notifications, those with flag "0".
     */
    public int getNotificationCount() {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_NOTIFICATION + " WHERE flag = ?", new String[]{"0"});
        try {
            // COUNT(*) returns one row; the 0 fallback covers a cursor with none.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets values on the rows of table matched by the where clause. Returns the number of rows
     * changed.
     */
    public int update(String table, String where, ContentValues values) {
        // where is used as written with no bound arguments, and a null where updates every row.
        return getWritableDatabase().update(table, values, where, null);
    }

    public void clearTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Flags every notification as read ("1").
     */
    public void markAllAsRead() {
        ContentValues values = new ContentValues();
        values.put("flag", "1");
        // A null where clause updates every row, read or not.
        getWritableDatabase().update(TABLE_NOTIFICATION, values, null, null);
    }

    /**
     * Empties both the bookmarks and the notification table.
     */
    public void deleteAll() {
        clearTable(TABLE_BOOKMARKS);
        clearTable(TABLE_NOTIFICATION);
    }

    /**
     * Turns each row of the cursor into a JSON object keyed by column name, then closes it.
     */
    private JSONArray readRows(Cursor cursor) {
        JSONArray rows = new JSONArray();
        try {
            // The cursor starts before the first row, so the loop visits every row, and none for
            // an empty result.
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // SQL NULL becomes "" so readers never get a JSON null; every other value is
                    // read as a string.
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                }
                rows.put(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return rows;
    }
}
