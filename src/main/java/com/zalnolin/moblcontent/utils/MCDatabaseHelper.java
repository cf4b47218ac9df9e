/*
 * Opens and queries a per-content SQLite database of downloaded assets and metadata, and swaps it
 * for a newly downloaded file. getInstanceForContentId keeps one helper per content id.
 * getDatabase lazily opens dmpremier.db inside that content's folder and caches the handle in db;
 * each query method calls it first and falls back to an empty or default result when no handle
 * exists. replaceDatabaseWithFile closes and clears the handle before deleting and renaming files,
 * so the next getDatabase reopens the new file.
 */
package com.zalnolin.moblcontent.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomOpenHelper;

import com.amplitude.api.DeviceInfo;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCAsset;
import com.google.firebase.messaging.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class MCDatabaseHelper
{
    /**
     * Maps a content id to its helper and is created on first use; repeated lookups for the same
     * id return the same helper and therefore share one open handle.
     */
    public static HashMap instances;
    public SQLiteDatabase db;
    public final DeviceInfo forceFullDownloadNextUpdate;
    public final String contentId;
    public final MCStorageHelper storageHelper;
    public final RoomOpenHelper newOperatingMode;
    public final DeviceInfo updateDataDone;
    public final RoomOpenHelper currentOperatingMode;

    public MCDatabaseHelper(String contentId)
    {
        this.contentId = contentId;
        MCApplication.getInstance();
        this.storageHelper = MCStorageHelper.getInstance();
        // updateDataDone is set to false by getDatabase whenever the database file is missing.
        this.updateDataDone = Store.getInstance().provideUpdateDataDone();
        this.forceFullDownloadNextUpdate = Store.getInstance().provideForceFullDownloadNextUpdatePreferences();
        this.currentOperatingMode = Store.getInstance().provideCurrentOperatingMode();
        this.newOperatingMode = Store.getInstance().provideNewOperatingMode();
    }

    public static MCDatabaseHelper getInstanceForContentId(String contentId)
    {
        if (instances == null) {
            instances = new HashMap();
        }
        if (instances.get(contentId) == null) {
            instances.put(contentId, new MCDatabaseHelper(contentId));
        }
        return (MCDatabaseHelper) instances.get(contentId);
    }

    /**
     * Returns the first asset matching both category and id, or null when nothing matches or the
     * database is unavailable. For example, findAsset(3, "a'b") builds "where category = 3 and
     * asset_id = 'a''b'". A null id becomes the text "null" through String.valueOf.
     */
    public final MCAsset findAsset(int category, String assetId)
    {
        // single quotes are doubled so the id stays inside the SQL string literal
        ArrayList assetsWithQuery = getAssetsWithQuery("where category = " + category + " and asset_id = '" + String.valueOf(assetId).replace("'", "''") + '\'');
        if (!assetsWithQuery.isEmpty()) {
            return (MCAsset) assetsWithQuery.get(0);
        }
        return null;
    }

    /**
     * The condition is appended verbatim after "from assets ", so it must be a complete clause
     * such as "where ..." or "order by ...". A null condition selects every row. The result is
     * empty rather than null when there is no database, the cursor is null, or the query throws;
     * exceptions are logged.
     */
    public final ArrayList getAssetsWithQuery(String condition)
    {
        ArrayList arrayList = new ArrayList();
        try {
            getDatabase();
            if (this.db == null) {
                return arrayList;
            }
            String queryString = condition != null
                    ? "select rowid, category, asset_id, size, did_finish_download from assets ".concat(condition)
                    : "select rowid, category, asset_id, size, did_finish_download from assets ";
            // Columns are read back by position (0 to 4), so the select list and the getters below
            // must stay in the same order.
            Cursor cursor = this.db.rawQuery(queryString, null);
            if (cursor != null) {
                long rowId;
                if (cursor.moveToFirst()) {
                    do {
                        rowId = cursor.getLong(0);
                        int category = cursor.getInt(1);
                        String assetId = cursor.getString(2);
                        int size = cursor.getInt(3);
                        int didFinishDownload = cursor.getInt(4);
                        MCAsset mcAsset = new MCAsset();
                        mcAsset.id = Long.valueOf(rowId);
                        mcAsset.category = category;
                        mcAsset.assetId = assetId;
                        mcAsset.size = size;
                        mcAsset.didFinishDownload = didFinishDownload;
                        arrayList.add(mcAsset);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                return arrayList;
            }
        } catch (Throwable throwable) {
            FMSLog.log("MCDatabaseHelper.getAssetsWithQuery(" + condition + ")", 1, throwable);
        }
        return arrayList;
    }

    /**
     * Reads the "asset-base" metadata value and returns "" when there is no database or no such
     * row. Unlike getVersionDb, a failing query here is not caught.
     */
    public final String getBaseUrl()
    {
        getDatabase();
        if (this.db != null) {
            Cursor cursor = this.db.rawQuery("select value from metadata where key = ?", new String[]{"asset-base"});
            if (cursor != null) {
                String baseUrl = "";
                if (cursor.moveToFirst()) {
                    baseUrl = cursor.getString(0);
                }
                cursor.close();
                return baseUrl;
            }
        }
        return "";
    }

    /**
     * Returns the cached handle, or opens the file only if it already exists. It returns null when
     * the file is missing, which is why callers re-check this.db afterwards.
     */
    public final SQLiteDatabase getDatabase()
    {
        synchronized (this)
        {
            if (this.db == null) {
                synchronized (this)
                {
                    File fileToDb = getFileToDb();
                    if (fileToDb.exists()) {
                        if (this.db == null) {
                            SQLiteDatabase openDatabase;
                            synchronized (this)
                            {
                                // 268435456 = SQLiteDatabase.CREATE_IF_NECESSARY
                                openDatabase = SQLiteDatabase.openDatabase(fileToDb.getAbsolutePath(), null, 268435456);
                            }
                            this.db = openDatabase;
                        }
                    } else {
                        // A missing database file clears the update-done flag.
                        this.updateDataDone.set(false);
                    }
                }
            }
            SQLiteDatabase database = this.db;
            try {
                return database;
            } catch (Throwable th) {
                throw new IllegalMonitorStateException();
            }
        }
    }

    public final File getFileToDb()
    {
        return new File(this.storageHelper.getDatabaseFolderForContentId(this.contentId), "dmpremier.db");
    }

    /**
     * Returns the metadata "version" value, or "0" when there is no database, no row, or the query
     * throws.
     */
    public final String getVersionDb()
    {
        getDatabase();
        if (this.db != null)
        {
            try
            {
                Cursor cursor = this.db.rawQuery("select value from metadata where key = ?", new String[]{"version"});
                if (cursor != null)
                {
                    String version = "0";
                    if (cursor.moveToFirst())
                    {
                        version = cursor.getString(0);
                    }
                    cursor.close();
                    return version;
                }

            }
            catch (Throwable throwable)
            {
                FMSLog.log("MCDatabaseHelper::getVersionDb: Exception thrown even though the handle appeared good.", 1, throwable);

            }
        }

        return "0";
    }

    /**
     * Carries read and notified state from the legacy changes.db into topic_changes.db, matching
     * rows by uid. It only runs when both files exist. The updates only ever set the flags to 1,
     * so state already recorded in topic_changes.db is never cleared. changes.db is deleted
     * afterwards, so the merge happens at most once.
     */
    public final void mergeAndRemoveOldChangesDatabase()
    {
        String contentId = this.contentId;
        File file = new File(this.storageHelper.getDatabaseFolderForContentId(contentId), "changes.db");
        File file2 = new File(this.storageHelper.getDatabaseFolderForContentId(contentId), "topic_changes.db");
        if (file.exists()) {
            if (file2.exists()) {
                SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(file2, null);
                // Attaching the legacy file as legacy_changes lets one SQL statement read both
                // databases.
                openOrCreateDatabase.execSQL("attach database '" + file.getAbsolutePath() + "' as legacy_changes");
                openOrCreateDatabase.beginTransaction();
                openOrCreateDatabase.execSQL("update changes set is_viewed = 1 where uid in (select uid from legacy_changes.changes where is_viewed != 0);");
                openOrCreateDatabase.execSQL("update changes set has_notified = 1 where uid in (select uid from legacy_changes.changes where has_notified != 0);");
                openOrCreateDatabase.setTransactionSuccessful();
                openOrCreateDatabase.endTransaction();
                file.delete();
            }
        }
    }

    /**
     * Swaps the current database for a downloaded file. If the source file is missing, nothing is
     * changed and only an error is logged. If the rename fails, the reopen below finds no file, so
     * db stays null and the update-done flag is cleared.
     */
    public final void replaceDatabaseWithFile(File file)
    {
        synchronized (this)
        {
            FMSLog.i("+replaceDatabaseWithFile()");
            if (file.exists()) {
                File fileToDb = getFileToDb();
                if (fileToDb.exists()) {
                    FMSLog.i("  destroying the old session");
                    synchronized (this)
                    {
                        // The handle is closed and cleared before deleting, so no later query uses
                        // a handle to a removed file.
                        if (this.db != null) {
                            this.db.close();
                        }
                        this.db = null;
                    }
                    FMSLog.i("  deleting the old database");
                    // SQLiteDatabase.deleteDatabase also removes the journal and WAL side files,
                    // not just the main file.
                    if (SQLiteDatabase.deleteDatabase(fileToDb)) {
                        FMSLog.i("    success");
                    } else {
                        FMSLog.e("    failure");
                    }
                } else {
                    FMSLog.i("  there's no current database");
                }
                File fileToDb2 = getFileToDb();
                FMSLog.i("  renaming " + file.getAbsolutePath() + " to " + fileToDb2.getAbsolutePath());
                if (file.renameTo(fileToDb2)) {
                    FMSLog.i("    success");
                } else {
                    FMSLog.e("    failure");
                }
                FMSLog.i("  re-opening the database");
                // Reopens the database from the renamed file and caches the new handle for later
                // queries.
                getDatabase();
            } else {
                FMSLog.e("  " + file.getAbsolutePath() + " doesn't exist!");
            }
            FMSLog.i("-replaceDatabaseWithFile()");
            try {

            } catch (Throwable th) {
                throw new IllegalMonitorStateException();
            }
        }
    }

    /**
     * Writes every column of each asset back to the row with the same rowid inside one
     * transaction, so all the updates commit together. It does not call getDatabase: if no query
     * has opened the handle yet, nothing is written.
     */
    public final synchronized void updateAssetDownloaded(ArrayList arrayList)
    {
        if (this.db != null) {
            this.db.beginTransaction();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                MCAsset mcAsset = (MCAsset) it.next();
                this.db.execSQL("update assets set rowid=?, category=?, asset_id = ?, size = ?, did_finish_download = ? where rowid = ?", new Object[]{mcAsset.id, mcAsset.category, mcAsset.assetId, mcAsset.size, mcAsset.didFinishDownload
                        , mcAsset.id});
            }
            this.db.setTransactionSuccessful();
            this.db.endTransaction();
        }
    }
}
