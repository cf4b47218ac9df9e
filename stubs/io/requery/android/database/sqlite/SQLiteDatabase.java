// Stand-in for requery's sqlite-android SQLiteDatabase (io.requery:sqlite-android, not served by Maven Central):
// delegates to android.database.sqlite.SQLiteDatabase, with just the members the DMP program calls.
package io.requery.android.database.sqlite;

import android.database.Cursor;

import java.io.File;

public final class SQLiteDatabase {
    // requery takes SQLite's own open flags
    private static final int OPEN_READONLY = 0x00000001;
    private static final int OPEN_CREATE = 0x00000004;

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public static SQLiteDatabase openDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        int androidFlags = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        if ((flags & OPEN_READONLY) != 0) {
            androidFlags |= android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
        }
        if ((flags & OPEN_CREATE) != 0) {
            androidFlags |= android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, androidFlags));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), factory,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS));
    }

    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void beginTransactionNonExclusive() {
        database.beginTransactionNonExclusive();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void close() {
        database.close();
    }
}
