/*
 * Queues log payloads in one SQLite table through EventDbHelper. insert stores the UTF-8 bytes of
 * a payload as Base64 text next to its timestamp. readEntries returns up to queryLimit rows
 * rebuilt through LogEntry.LogEntryFactory, and purges any row the factory rejects. Callers then
 * remove delivered rows by ID with deleteEntries, or drop the oldest rows with truncate.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;

import kotlin.text.Charsets;

/**
 * SQLite-backed queue of LogEntry rows. If the helper can't be constructed, dbHelper stays null
 * and every method becomes a no-op returning 0, -1 or an empty list.
 */
public final class EventStore {
    public final String tableName;
    /**
     * Stays null when the helper constructor throws; isUnavailable reports exactly this.
     */
    public EventDbHelper dbHelper;

    /**
     * Row cap for the SELECT in readEntries; resetQueryLimit restores the constructor default of
     * 2048. batchSize is only set and reset within this class.
     */
    public int queryLimit;
    public int batchSize;

    public EventStore(Context context) {
        tableName = "NTRACKER_EVENTS";
        queryLimit = 2048;
        batchSize = 100;

        // tableName was just given a non-empty constant, so with the code as it stands this check
        // passes and the helper is built.
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName");
        } else {
            try {
                // The helper keeps this store so that onCreate and onUpgrade can read tableName.
                // SQLiteOpenHelper does not open the file here; that happens on the first
                // get…Database call.
                dbHelper = new EventDbHelper(context, "ntracker_ext_log_v1.db", this);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the number of elements in this queue.
     */
    public final int size() {
        if (isUnavailable()) {
            return 0;
        } else {
            try {
                SQLiteOpenHelper dbHelper = this.dbHelper;
                // queryNumEntries returns a long, which is narrowed to int.
                return (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), tableName);
            } catch (Exception e) {
                String message = "exception : " + e.getMessage();
                if (DebugLog.enabled) {
                    Log.d("NTracker." + "d", message);
                }
                return 0;
            }
        }
    }

    /**
     * Synchronized on this store, so concurrent inserts run one at a time.
     */
    public final synchronized long insert(LogEntry entry) {
        if (isUnavailable()) {
            return -1L;
        } else {
            try {
                SQLiteOpenHelper dbHelper = this.dbHelper;
                SQLiteDatabase storage = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("TIMESTAMP", entry.timestamp);

                byte[] bytes = entry.payload.getBytes(Charsets.UTF_8);

                // NO_WRAP keeps the Base64 text on one line with no newlines; for example the
                // bytes C3 A9 become "w6k=". readEntries reverses both steps.
                String data = Base64.encodeToString(bytes, Base64.NO_WRAP);

                values.put("JSONDATA", data);

                // Returns the new row ID, or -1 if SQLite reports a failed insert.
                return storage.insert(tableName, null, values);
            } catch (Exception e) {
                String message = "exception : " + e.getMessage();
                if (DebugLog.enabled) {
                    Log.d("NTracker." + "d", message);
                }
                return -1L;
            }
        }
    }

    public final void deleteEntries(ArrayList<Long> idList) {
        if (isUnavailable()) {

        } else {
            try {
                // For IDs 3, 7 and 9 this builds "3, 7, 9", so the WHERE clause becomes "ID IN (3,
                // 7, 9)".
                String ids = TextUtils.join(", ", idList);

                String message = "deleteEntries (" + tableName + ") : " + idList.size();
                if (DebugLog.enabled) {
                    Log.d("NTracker." + "d", message);
                }

                SQLiteOpenHelper dbHelper = this.dbHelper;
                SQLiteDatabase storage = dbHelper.getWritableDatabase();

                storage.delete(tableName, "ID IN (" + ids + ")", null);

            } catch (Exception e) {
                String message = "exception : " + e.getMessage();
                if (DebugLog.enabled) {
                    Log.d("NTracker." + "d", message);
                }
            }
        }
    }

    public final ArrayList readEntries() {
        ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
        ArrayList<Long> idsToRemove = new ArrayList<Long>();

        if (isUnavailable()) {

        } else {
            Cursor cursor = null;
            try {
                // There is no ORDER BY, so rows come back in SQLite's scan order, capped at
                // queryLimit (2048 by default).
                String query = "SELECT * FROM " + tableName + " LIMIT " + queryLimit;
                SQLiteOpenHelper dbHelper = this.dbHelper;
                SQLiteDatabase storage = dbHelper.getReadableDatabase();
                cursor = storage.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        // SELECT * relies on the column order from EventDbHelper.onCreate: 0 is
                        // ID, 1 is TIMESTAMP, 2 is JSONDATA.
                        long id = cursor.getLong(0);
                        long timestamp = cursor.getLong(1);
                        String data = cursor.getString(2);
                        // Reverses the Base64 and UTF-8 encoding done in insert. When the factory
                        // returns null, the row's ID is set aside for deletion instead of being
                        // returned.
                        LogEntry entry = LogEntry.LogEntryFactory.create(timestamp,
                                new String(Base64.decode(data, Base64.NO_WRAP),
                                        Charsets.UTF_8), id, true);
                        if (entry != null) {
                            entries.add(entry);
                        } else {
                            idsToRemove.add(id);
                        }
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                String message = "exception : " + e.getMessage();
                if (DebugLog.enabled) {
                    Log.d("NTracker." + "d", message);
                }
            } finally {
                // This runs in finally, so the cursor is closed and rejected rows are purged even
                // if decoding throws partway through the loop. Rows read before the error are
                // still returned.
                if (cursor != null) {
                    cursor.close();
                }

                if (!idsToRemove.isEmpty()) {
                    deleteEntries(idsToRemove);
                }
            }

            String message = "getEntries (" + tableName + ") : " + entries.size();
            if (DebugLog.enabled) {
                Log.d("NTracker." + "d", message);
            }
        }

        return entries;
    }

    public final void deleteAllEntries() {
        if (isUnavailable()) {
            return;
        }
        try {
            // A null WHERE clause deletes every row in the table.
            dbHelper.getWritableDatabase().delete(tableName, null, null);
        } catch (Exception e) {
            DebugLog.d("d", "exception : " + e.getMessage());
        }
    }

    /**
     * Deletes the count oldest rows.
     */
    public final void truncate(int count) {
        if (isUnavailable()) {
            return;
        }
        try {
            // The subquery picks the count smallest IDs. AUTOINCREMENT IDs grow with each insert,
            // so with IDs 5 to 10 and count 3 this removes 5, 6 and 7.
            dbHelper.getWritableDatabase().delete(tableName,
                    "ID IN (SELECT ID FROM " + tableName + " ORDER BY ID LIMIT ?)",
                    new String[]{String.valueOf(count)});
        } catch (Exception e) {
            DebugLog.d("d", "exception : " + e.getMessage());
        }
    }

    public final boolean isUnavailable() {
        return dbHelper == null;
    }

    /**
     * Restores the constructor default.
     */
    public final void resetQueryLimit() {
        queryLimit = 2048;
    }

    public final void resetBatchSize() {
        batchSize = 100;
    }
}
