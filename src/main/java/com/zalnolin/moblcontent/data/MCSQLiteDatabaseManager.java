/*
 * Keeps one database manager per content id and runs raw SQL queries through that content's
 * database helper.
 */
package com.zalnolin.moblcontent.data;

import android.database.Cursor;

import com.zalnolin.moblcontent.utils.MCDatabaseHelper;

import java.util.HashMap;

final public class MCSQLiteDatabaseManager
{
    public final MCDatabaseHelper dbHelper;
    public final String           contentId;
    public static HashMap<String, MCSQLiteDatabaseManager> instances;

    public MCSQLiteDatabaseManager(String contentId)
    {
        this.contentId = contentId;
        this.dbHelper = MCDatabaseHelper.getInstanceForContentId(contentId);
    }

    /**
     * Creates the shared map, and the manager for an id, on the first request; later calls with
     * the same id return that same instance.
     */
    public static MCSQLiteDatabaseManager getInstanceForContentId(String contentId)
    {
        if (instances == null) {
            instances = new HashMap<>();
        }

        if (instances.get(contentId) == null) {
            instances.put(contentId, new MCSQLiteDatabaseManager(contentId));
        }

        return instances.get(contentId);
    }

    public synchronized Cursor executeRequest(String query) {
        return executeRequest(query, null);
    }

    /**
     * Any exception is printed and turned into null, so callers must check for null; a returned
     * cursor must be closed by the caller.
     */
    public synchronized Cursor executeRequest(String query, String[] params)
    {
        Cursor result;
        try {
            result = this.dbHelper.getDatabase().rawQuery(query, params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }
}
