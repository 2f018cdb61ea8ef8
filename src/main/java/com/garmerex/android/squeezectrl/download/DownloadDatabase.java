/*
 * Keeps the download queue in one SQLite table, owned by a single helper per process built on the
 * application context. Every query method opens through openDatabase and closes in a finally
 * block. The count in close keeps the connection open until the last such pair ends, so
 * prepareQueue can hold it open across a batch. Reads return DownloadItem objects; writes only
 * change the status column or add rows.
 */
package com.garmerex.android.squeezectrl.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The download queue, table "downloads". status: -1 stopped, 1 queued, 2 running, 8 completed (the
 * DownloadManager's codes); progress is a fraction; ticket is the system download id (-1 none).
 * openDatabase and close are counted, so the database stays open while any user holds it.
 */
final class DownloadDatabase extends SQLiteOpenHelper {
    /**
     * Built from the application context, so it outlives any activity that asked for it.
     */
    private static DownloadDatabase instance;
    /**
     * Number of openDatabase calls not yet matched by close; guarded by the instance lock.
     */
    private int openCount = 0;

    private DownloadDatabase(Context context) {
        // The file is downloads.db at schema version 1; onCreate makes the table on first open.
        super(context, "downloads.db", null, 1);
    }

    static synchronized DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, title TEXT,"
                + " artist TEXT, album TEXT, genre TEXT, duration REAL, artwork_url TEXT, type TEXT, url TEXT,"
                + " path TEXT, basic_auth TEXT, status INTEGER, progress REAL, ticket INTEGER, list_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized SQLiteDatabase openDatabase() {
        openCount++;
        // getWritableDatabase returns the same open connection on repeat calls, so counting the
        // calls is all that is needed.
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // A close with no open outstanding is ignored, so the count never goes negative; only the
        // last close shuts the connection.
        if (openCount > 0 && --openCount == 0) {
            super.close();
        }
    }

    /**
     * Opens the database for a batch of addDownload calls; the caller closes it after.
     */
    void prepareQueue() {
        // Raises the count with no matching close of its own, which keeps the connection open
        // across the addDownload calls that follow.
        openDatabase();
    }

    long[] getDownloadIds() {
        SQLiteDatabase db = openDatabase();
        // Selects rows with a system download id, that is a ticket above -1; rows never handed
        // over keep -1 and are skipped.
        try (Cursor cursor = db.query("downloads", new String[]{"ticket"}, "ticket > ?", new String[]{"-1"},
                null, null, null)) {
            // The array is sized from the cursor count and filled in row order.
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        } finally {
            close();
        }
    }

    DownloadItem getDownload(long rowId) {
        return findDownload("_id = ?", String.valueOf(rowId));
    }

    /**
     * The next queued download: resumed ones (list_order 0) first, then in queue order.
     */
    DownloadItem getNextQueued() {
        return findDownload("status = ?", "1");
    }

    private DownloadItem findDownload(String selection, String value) {
        SQLiteDatabase db = openDatabase();
        // Ordered by list_order, then _id, and limited to one row, so ties go to the oldest row;
        // no match returns null.
        try (Cursor c = db.query("downloads", null, selection, new String[]{value}, null, null,
                "list_order, _id", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            DownloadItem item = new DownloadItem(string(c, "filename"), string(c, "title"), string(c, "artist"),
                    string(c, "album"), string(c, "genre"), c.getFloat(c.getColumnIndexOrThrow("duration")),
                    string(c, "artwork_url"), string(c, "type"), string(c, "url"), string(c, "path"),
                    string(c, "basic_auth"));
            item.rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
            // item.ticket gets the row id, while the ticket column goes to downloadId.
            item.ticket = item.rowId;
            item.downloadId = c.getLong(c.getColumnIndexOrThrow("ticket"));
            return item;
        } finally {
            close();
        }
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Queues every stopped download; returns how many were queued.
     */
    int startQueued() {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        SQLiteDatabase db = openDatabase();
        try {
            // update returns the number of rows changed: 0 when none were stopped.
            return db.update("downloads", values, "status = ?", new String[]{"-1"});
        } finally {
            close();
        }
    }

    /**
     * Adds the song, stopped, unless a row for its url is there already; the item's ticket is then
     * -1, else the new row's id.
     */
    boolean addDownload(DownloadItem item) {
        SQLiteDatabase db = openDatabase();
        try {
            // The url check is an exact match, and the cursor is closed before any insert.
            try (Cursor cursor = db.query("downloads", new String[]{"_id"}, "url = ?", new String[]{item.url},
                    null, null, null)) {
                if (cursor.getCount() > 0) {
                    item.ticket = -1;
                    return false;
                }
            }
            ContentValues values = new ContentValues();
            values.put("filename", item.filename);
            values.put("title", item.title);
            values.put("artist", item.artist);
            values.put("album", item.album);
            values.put("genre", item.genre);
            values.put("duration", item.duration);
            values.put("artwork_url", item.artworkUrl);
            values.put("type", item.type);
            values.put("url", item.url);
            values.put("path", item.path);
            values.put("basic_auth", item.basicAuth);
            // New rows start stopped, with no system id and list_order 1, so startQueued must
            // queue them before getNextQueued can return them.
            values.put("status", -1);
            values.put("progress", 0);
            values.put("ticket", -1);
            values.put("list_order", 1);
            // insert returns the new row id, or -1 on failure, so a failed insert also reports
            // false with ticket -1.
            item.ticket = db.insert("downloads", null, values);
            return item.ticket != -1;
        } finally {
            close();
        }
    }
}
