/*
 * Gives each content id its own helper around an SQLite database file in that content's folder,
 * opened lazily and shared across calls. Readers call getDatabase first, which opens the file if
 * it exists and otherwise sets the updateDataDone preference to false, then query the assets and
 * metadata tables. replaceDatabaseWithFile installs a downloaded file: it closes the shared
 * handle, deletes the old file, renames the new one into place and reopens it. Preferences for
 * forced downloads and operating modes feed isNewDbNeedDownload, and a separate changes database
 * can absorb viewed and notified flags from its older file.
 */
package com.syvirex.dmp.utils;

import android.database.Cursor;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.zalnolin.fmslib.FMSLog;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DMPDatabaseHelper {

    /**
     * Helpers keyed by content id; the map and each entry are created on first request, so
     * repeated calls with one id return the same helper and its open connection.
     */
    private static HashMap<String,DMPDatabaseHelper> instances;
    public static DMPDatabaseHelper getInstanceForContentId(String contentId) {
        if (instances==null)    {
            instances = new HashMap<>();
        }

        if (instances.get(contentId)==null) {
            instances.put(contentId, new DMPDatabaseHelper(contentId));
        }

        return instances.get(contentId);
    }

    /**
     * Shared connection: null until a successful open, and null again after destroySession.
     */
    SQLiteDatabase db;
    public final static String dbname = "dmpremier.db";
    public final static String incrementalName = "incremental";
    public final static String changesDatabaseName = "topic_changes.db";
    public final static String oldChangesDatabaseName = "changes.db";
    DMPApplication application;
    DMPStorageHelper storageHelper;
    DMPBooleanPreference updateDataDone, forceFullDownloadNextUpdate;
    DMPIntPreference currentOperatingMode, newOperatingMode;
    private final String contentId;

    private DMPDatabaseHelper(String contentId) {
        this.contentId = contentId;
        application = DMPApplication.getInstance();
        storageHelper = DMPStorageHelper.getInstance();
        updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
        forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
    }

    /**
     * Opens only when the file exists and no handle is held yet; a missing file leaves db null and
     * sets updateDataDone to false.
     */
    private synchronized void initDatabaseConnection() {
        File dbFile = getFileToDb();

        if (dbFile.exists()) {
            if (db == null) {
                db = getDatabaseFromFile(dbFile);
            }
        } else {
            updateDataDone.set(false);
        }
    }

    /**
     * Returns null when the database file does not exist, so callers check the result or db before
     * querying.
     */
    public synchronized SQLiteDatabase getDatabase() {

        if (db == null)
            initDatabaseConnection();

        return db;
    }

    public File getFileToDb() {
        return new File(storageHelper.getDatabaseFolderForContentId(contentId), dbname);
    }

    public File getFileToChangesDb() {
        return new File(storageHelper.getDatabaseFolderForContentId(contentId), changesDatabaseName);
    }

    public File getFileToOldChangesDb() {
        return new File(storageHelper.getDatabaseFolderForContentId(contentId), oldChangesDatabaseName);
    }

    /**
     * Checks run in this order: forced flag, missing file, changed operating mode, then version
     * text. Any earlier true skips the rest, so the version query runs only when a file exists and
     * the modes match. Example: stored version "12" with newVersion "13" returns true, while
     * newVersion "12" returns false.
     */
    public boolean isNewDbNeedDownload(String newVersion) {
        if (forceFullDownloadNextUpdate.get()) {
            return true;
        }

        if (!getFileToDb().exists()) {
            return true;
        }

        if (currentOperatingMode.get() != newOperatingMode.get())
            return true;

        String currentVersion = getVersionDb();

        return !newVersion.equals(currentVersion);
    }

    /**
     * Uses db directly without opening it, so the connection must already be open. WHERE 0 matches
     * no rows, yet the cursor still carries the table's column names.
     */
    public String[] getColumnsForTable(String table) {

        String query = "SELECT * FROM " + table + " WHERE 0";

        try (Cursor c = db.rawQuery(query, null)) {
            return c.getColumnNames();
        }
    }

    /**
     * Returns "0" when the database is absent, the version row is missing or the query throws; a
     * throw is logged.
     */
    public String getVersionDb() {
        String res = "0";

        getDatabase();

        if (db != null) {
            try {
                Cursor cursor = db.rawQuery("select value from metadata where key = ?", new String[]{"version"});
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        res = cursor.getString(0);
                    cursor.close();
                }
            } catch (Throwable e) {
                FMSLog.e("DMPDatabaseHelper::getVersionDb: Exception thrown even though the handle appeared good.", e);
            }
        }
        return res;
    }

    /**
     * The clause in query is appended after the fixed select, so it must begin with where or
     * another trailing clause; null selects every row. Columns are read by position in select-list
     * order, so that list and the DMPAsset arguments must change together.
     */
    private List<DMPAsset> getAssetsWithQuery(String query) {

        List<DMPAsset> resultArr = new ArrayList<>();
        getDatabase();
        if (db != null) {
            String getQuery = "select rowid, category, asset_id, size, did_finish_download from assets ";
            if (query != null) {
                getQuery += query;
            }

            Cursor cursor = db.rawQuery(getQuery, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long rowid = cursor.getLong(0);
                        int category = cursor.getInt(1);
                        String asset_id = cursor.getString(2);
                        int size = cursor.getInt(3);
                        int didFinishDownload = cursor.getInt(4);
                        DMPAsset asset = new DMPAsset(rowid, category, asset_id, size, didFinishDownload);
                        resultArr.add(asset);
                    }
                    while (cursor.moveToNext());
                }

                cursor.close();
            }
        }
        return resultArr;
    }

    public List<DMPAsset> getAllAssetsNotInstalled() {
        return getAssetsWithQuery("where did_finish_download = 0");
    }

    public List<DMPAsset> getAllAssets() {
        return getAssetsWithQuery(null);
    }

    public List<DMPAsset> getAssetsByCategory(int category) {
        return getAssetsWithQuery("where category = " + category);
    }

    /**
     * Returns the first matching asset, or null when none matches.
     */
    public DMPAsset findAsset(int category, String assetId) {
        // quotes in the id are doubled so it stays a single SQL string literal
        String escapedAssetId = assetId != null ? assetId.replace("'", "''") : null;
        List<DMPAsset> assets = getAssetsWithQuery("where category = " + category + " and asset_id = "+ "'" + escapedAssetId + "'");
        if (!assets.isEmpty()) {
            return assets.get(0);
        }

        return null;
    }

    /**
     * Writes only when a connection is already open, because it does not call getDatabase. All
     * updates share one transaction and commit together; each row is matched by the asset's id as
     * rowid, and its category, size and download flag are rewritten.
     */
    public synchronized void updateAssetDownloaded(List<DMPAsset> assetList) {
        if (db != null) {
            db.beginTransaction();
            for (DMPAsset asset : assetList) {
                String query = "update assets set rowid=?, category=?, size = ?, did_finish_download = ? where rowid = ?";
                Object[] bindArgs = new Object[]{asset.getId(), asset.getCategory(), asset.getSize(), asset.getDidFinishDownload(), asset.getId()};
                db.execSQL(query, bindArgs);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Same metadata lookup as getVersionDb but for the asset-base key; returns an empty string
     * when there is no database or no row.
     */
    public String getBaseUrl() {
        String res = "";
        getDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("select value from metadata where key = ?", new String[]{"asset-base"});
            if (cursor != null) {
                if (cursor.moveToFirst())
                    res = cursor.getString(0);
                cursor.close();
            }
        }
        return res;
    }

    public synchronized SQLiteDatabase getDatabaseFromFile(File path) {
        return SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, 6);
    }

    /**
     * Only logs when tmpPath is missing. Otherwise the session is destroyed before deletion, so no
     * open handle points at the removed file, and the final getDatabase opens the renamed file. If
     * the rename fails, that getDatabase finds no file and sets updateDataDone to false.
     */
    public synchronized void replaceDatabaseWithFile(File tmpPath) {
        FMSLog.i("+replaceDatabaseWithFile()");

        if (tmpPath.exists()) {
            // remove any current databases
            File file = getFileToDb();
            if (file.exists()) {
                FMSLog.i("  destroying the old session");
                destroySession();

                FMSLog.i("  deleting the old database");
                if (SQLiteDatabase.deleteDatabase(file)) {
                    FMSLog.i("    success");
                }
                else {
                    FMSLog.e("    failure");
                }
            }
            else {
                FMSLog.i("  there's no current database");
            }

            // move
            File dbFile = getFileToDb();
            FMSLog.i("  renaming " + tmpPath.getAbsolutePath() + " to " + dbFile.getAbsolutePath());
            if (tmpPath.renameTo(dbFile)) {
                FMSLog.i("    success");
            } else {
                FMSLog.e("    failure");
            }

            FMSLog.i("  re-opening the database");
            getDatabase();
        } else {
            FMSLog.e("  " + tmpPath.getAbsolutePath() + " doesn't exist!");
        }

        FMSLog.i("-replaceDatabaseWithFile()");
    }

    /**
     * Clearing db makes the next getDatabase reopen from disk.
     */
    public synchronized void destroySession() {
        if (db != null) {
            db.close();
        }

        db = null;
    }

    /**
     * Runs only when both changes files exist. The old file is attached as legacy_changes; in one
     * transaction, rows of the new changes table get is_viewed or has_notified set to 1 wherever
     * the same uid has a nonzero value in the old table. The old file is deleted afterwards, so a
     * second call does nothing.
     */
    public void mergeAndRemoveOldChangesDatabase() {
        File oldDb = getFileToOldChangesDb();
        File newDb = getFileToChangesDb();

        if (oldDb.exists() && newDb.exists()) {
            String oldDbPath = oldDb.getAbsolutePath();
            SQLiteDatabase newDatabase = SQLiteDatabase.openOrCreateDatabase(newDb, null);
            newDatabase.execSQL("attach database '" + oldDbPath + "' as " + "legacy_changes");
            newDatabase.beginTransaction();
            newDatabase.execSQL("update changes set is_viewed = 1 where uid in (select uid from legacy_changes.changes where is_viewed != 0);");
            newDatabase.execSQL("update changes set has_notified = 1 where uid in (select uid from legacy_changes.changes where has_notified != 0);");
            newDatabase.setTransactionSuccessful();
            newDatabase.endTransaction();
            oldDb.delete();
        }
    }

    public String getContentId() {
        return contentId;
    }
}
