/*
 * Holds the helpers and the open database used for one migration, and lists that database's table
 * names by querying sqlite_master. The list is built lazily and cached on the instance.
 */
package com.zalnolin.moblcontent.updates.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.view.MenuHostHelper;

import com.amplitude.api.DeviceInfo;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;

import io.sentry.hints.SessionStartHint;

import java.util.ArrayList;
import java.util.HashMap;

public final class MCIncrementalMigration
{
    public static final HashMap instances = new HashMap();

    public MenuHostHelper notificationCenter;
    public MCDatabaseHelper databaseHelper;
    public SQLiteDatabase database;
    public ArrayList allTables;
    public DeviceInfo forceFullDownloadNextUpdate;
    public SessionStartHint telemetry;

    /**
     * Builds the list on the first call only; later calls return the same list, so tables created
     * afterwards are not seen unless allTables is set back to null. database must be set before
     * the first call.
     */
    public final ArrayList getAllTables()
    {
        if (this.allTables == null) {
            this.allTables = new ArrayList();
            Cursor cursor = this.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    String table_name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    // Leaves out SQLite's autoincrement bookkeeping table and Android's locale
                    // metadata table, so only content tables are returned.
                    if (!table_name.equals("sqlite_sequence") && !table_name.equals("android_metadata")) {
                        this.allTables.add(table_name);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return this.allTables;
    }
}
