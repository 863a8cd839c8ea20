/*
 * Creates and upgrades the SQLite file (schema version 1) that backs EventStore. The table name
 * comes from the owning store. Each queued row holds an autoincrement ID, a timestamp and a text
 * payload. Any exception in create or upgrade is swallowed, so a failed CREATE leaves no table.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class EventDbHelper extends SQLiteOpenHelper {
    public final EventStore store;

    public EventDbHelper(Context context, String name, EventStore store) {
        super(context, name, null, 1);
        this.store = store;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            String message = "onCreate : " + store.tableName;
            if (DebugLog.enabled) {
                Log.d("NTracker." + "d", message);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(store.tableName);
            sb.append("(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIMESTAMP LONG NOT NULL,JSONDATA TEXT NOT NULL)");
            db.execSQL(sb.toString());
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            String message = "onUpgrade : " + store.tableName;
            if (DebugLog.enabled) {
                Log.d("NTracker." + "d", message);
            }
            // An upgrade drops the table, discarding every queued row, and then rebuilds it with
            // the same CREATE statement as onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + store.tableName);
            onCreate(db);
        } catch (Exception ignored) {
        }
    }
}
