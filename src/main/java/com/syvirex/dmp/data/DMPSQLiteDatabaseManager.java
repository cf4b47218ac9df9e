/*
 * Keeps one manager per content id in a static map and runs raw SQL on that content's database
 * through DMPDatabaseHelper.
 */
package com.syvirex.dmp.data;

import android.database.Cursor;

import com.syvirex.dmp.utils.DMPDatabaseHelper;

import java.util.HashMap;

public class DMPSQLiteDatabaseManager {

    private final String contentId;
    DMPDatabaseHelper dbHelper;
    private static HashMap<String, DMPSQLiteDatabaseManager> instances;

    private DMPSQLiteDatabaseManager(String contentId) {
        this.contentId = contentId;
        this.dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
    }

    public static DMPSQLiteDatabaseManager getInstanceForContentId(String contentId) {
        if (instances == null) {
            instances = new HashMap<>();
        }

        // Created on the first request and reused afterwards, so all documents of one content
        // share an instance.
        if (instances.get(contentId) == null) {
            instances.put(contentId, new DMPSQLiteDatabaseManager(contentId));
        }

        return instances.get(contentId);
    }

    public synchronized Cursor executeRequest(String request) {
        return executeRequest(request, null);
    }

    /**
     * Synchronized per instance, so queries on one content id run one at a time. Any exception
     * gives null instead, so callers must null-check; the caller owns the returned cursor and must
     * close it.
     */
    public synchronized Cursor executeRequest(String request, String[] args) {
        Cursor result;
        try {
            result = dbHelper.getDatabase().rawQuery(request, args);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    public String getContentId() {
        return contentId;
    }
}
