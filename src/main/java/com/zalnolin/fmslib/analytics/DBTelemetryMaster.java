/*
 * Wraps one open SQLite database for telemetry and creates sessions over it. The static schema is
 * shared with the open helper, which builds the three tables on creation and rebuilds them on any
 * version change. Items are unique by name, entries are keyed by their text identifier, and
 * details refer to entries only through ENTRY_IDENTIFIER.
 */
package com.zalnolin.fmslib.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The telemetry database: its tables, and sessions to work on them.
 */
public class DBTelemetryMaster {
    private final SQLiteDatabase db;

    public DBTelemetryMaster(SQLiteDatabase db) {
        this.db = db;
    }

    public DBTelemetrySession newSession() {
        return new DBTelemetrySession(db);
    }

    /**
     * IF NOT EXISTS makes this harmless to run on a database that already has the tables.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TELEMETRY_ITEM (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS TELEMETRY_ENTRY (IDENTIFIER TEXT PRIMARY KEY NOT NULL, DATE TEXT, NAME TEXT, NOTE TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS TELEMETRY_DETAIL (_id INTEGER PRIMARY KEY AUTOINCREMENT, ENTRY_IDENTIFIER TEXT NOT NULL, KEY TEXT, VALUE TEXT)");
    }

    /** Opens the database; a new schema version drops the old tables (telemetry waiting for upload is lost). */
    public static class DevOpenHelper extends SQLiteOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS TELEMETRY_ITEM");
            db.execSQL("DROP TABLE IF EXISTS TELEMETRY_ENTRY");
            db.execSQL("DROP TABLE IF EXISTS TELEMETRY_DETAIL");
            // Runs after the drops, so the upgraded database has empty tables of the current
            // shape.
            createTables(db);
        }
    }
}
