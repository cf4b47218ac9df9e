// Stand-in for requery's sqlite-android SQLiteDatabase (io.requery:sqlite-android, not served by Maven Central):
// delegates to android.database.sqlite.SQLiteDatabase, with just the members the DMP program calls.
package io.requery.android.database.sqlite;

import android.database.Cursor;

import java.io.File;

public final class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public static SQLiteDatabase openDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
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
