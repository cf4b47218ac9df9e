/*
 * Keeps a per-content-id SQLite file of topic change rows, update-type labels and key/value
 * metadata, and answers lookups over it. getInstanceForContentId builds one instance per id, which
 * opens or creates the file and makes sure the schema exists. update writes a server response into
 * all three tables in one transaction, then calls DMPDatabaseHelper. allChanges and
 * changesForDocumentIds return uid-to-priority maps, dataForChange reads one change in full, and
 * the two notify methods set has_notified.
 */
package com.syvirex.dmp.data;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.net.response.DMPChangesResponse;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DMPChangesDatabase {
    private final String contentId;
    /**
     * Read only in update: when get() is true, new rows are stored with has_notified 0; otherwise
     * they are stored with 1.
     */
    DMPBooleanPreference recentUpdateNotifications;
    private final SQLiteDatabase database;

    /**
     * Filled lazily by getInstanceForContentId. This class never removes entries or closes the
     * databases they hold.
     */
    private static HashMap<String, DMPChangesDatabase> instances;

    private DMPChangesDatabase(String contentId) {
        super();

        this.contentId = contentId;
        this.recentUpdateNotifications = DMPDataModule.getInstance().provideRecentUpdateNotifications();

        File databaseHome = DMPStorageHelper.getInstance().getDatabaseFolderForContentId(contentId);
        database = SQLiteDatabase.openOrCreateDatabase(new File(databaseHome, "topic_changes.db"), null);

        // count(*) throws when the changes table is missing, which sends a new file to the
        // schema-creation branch. An existing table goes through addFlagsColumn instead, so a
        // changes table lacking change_flags gains it.
        try {
            // try to grab count(*) from changes
            // if that succeeds, we are good
            Cursor cursor = database.rawQuery("select count(*) from changes", null);
            if (cursor != null) {
                cursor.close();
            }

            addFlagsColumn();

        } catch (Exception e) {
            // if that fails, we need to create the schema

            e.printStackTrace();

            // Every statement uses IF NOT EXISTS, so a partly built schema is completed rather
            // than rejected. UNIQUE (uid, syvirex_id) is the key that update deletes by before
            // each insert.
            try {
                // begin schema creation
                database.execSQL("CREATE TABLE IF NOT EXISTS changes\t" +
                        "(id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, date TEXT NOT NULL, syvirex_id TEXT NOT NULL, description TEXT NOT NULL, version TEXT NOT NULL," +
                        " anchor TEXT NOT NULL, is_viewed INT NOT NULL, has_notified INT NOT NULL, update_type TEXT NOT NULL, update_priority TEXT NOT NULL," +
                        "  change_flags INT NOT NULL DEFAULT 0," +
                        " UNIQUE (uid, syvirex_id));"
                );
                database.execSQL("CREATE TABLE IF NOT EXISTS metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL);");
                database.execSQL("CREATE TABLE IF NOT EXISTS update_types (key TEXT PRIMARY KEY, label TEXT NOT NULL);");

                database.execSQL("CREATE INDEX IF NOT EXISTS changes_uid_idx ON changes (uid);");
                database.execSQL("CREATE INDEX IF NOT EXISTS changes_date_idx ON changes (date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS changes_syvirex_id_idx ON changes (syvirex_id);");
                database.execSQL("CREATE INDEX IF NOT EXISTS changes_update_type_idx ON changes (update_type);");
                database.execSQL("CREATE INDEX IF NOT EXISTS changes_update_priority_idx ON changes (update_priority);");
            } catch (Exception e1) {
                // The error is logged and reported to analytics but not rethrown, so the
                // constructor still returns an instance.
                e1.printStackTrace();

                Log.e(FMSApplication.APP_LOG_TAG, "Error creating changes database setup.");
                FMSAnalyticsManager.addEntry("dmp_android_changes_db_setup_failed");
            }
        }
    }

    public static DMPChangesDatabase getInstanceForContentId(String contentId) {
        if (instances == null) {
            instances = new HashMap<>();
        }

        if (instances.get(contentId) == null) {
            instances.put(contentId, new DMPChangesDatabase(contentId));
        }

        return instances.get(contentId);
    }

    /**
     * Failures are ignored, so calling this when the column already exists is harmless.
     */
    public void addFlagsColumn() {
        // ADD COLUMN with DEFAULT 0 fills existing rows with 0, so NOT NULL holds. If the column
        // already exists, SQLite raises a duplicate-column error, which the empty catch drops. The
        // log line is written on every call.
        try {
            FMSLog.i("Adding the change_flags column to changes for contentId " + contentId);
            database.execSQL("ALTER TABLE changes ADD COLUMN change_flags INT NOT NULL DEFAULT 0;\n");
        } catch (Exception unused) {

        }
    }

    public void update(DMPChangesResponse response) {
        // With notifications on, rows start at has_notified 0 and are still pending. With them
        // off, rows are stored as already notified.
        int hasNotified = recentUpdateNotifications.get() ? 0 : 1;

        // All deletes and inserts below share one transaction, so a failure midway leaves every
        // table unchanged.
        database.beginTransaction();
        try {
        for (DMPChangesResponse.Change change : response.changes) {
            // Deleting the (uid, syvirex_id) row first keeps the insert clear of the UNIQUE
            // constraint. The new row has is_viewed reset to 0, so a change that is sent again
            // shows as unviewed.
            database.execSQL("delete from changes where uid = ? and syvirex_id = ?",
                    new Object[]{change.uid, change.syvirex_id});
            database.execSQL("insert into changes (uid,date,syvirex_id,description,version,anchor,is_viewed,has_notified,update_type,update_priority,change_flags) " +
                            "values (?,?,?,?,?,?,0,?,?,?,?)",
                    new Object[]{change.uid, change.date, change.syvirex_id, change.description, change.version, change.anchor, hasNotified,
                            change.update_type, change.update_priority, change.flags});
        }

        // The same delete-then-insert is applied per key. Labels and metadata in the response
        // overwrite stored ones, and keys absent from the response are kept.
        for (String key: response.update_types.keySet()) {
            database.execSQL("delete from update_types where key = ?", new Object[] { key });
            database.execSQL("insert into update_types(key,label) values (?,?)", new Object[] { key, response.update_types.get(key) });
        }

        for (String key: response.metadata.keySet()) {
            database.execSQL("delete from metadata where key = ?", new Object[] { key });
            database.execSQL("insert into metadata(key,value) values (?,?)", new Object[] { key, response.metadata.get(key) });
        }
        // Without this call, endTransaction in the finally block rolls back everything above. An
        // exception skips it and propagates to the caller.
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Reached only after the transaction has ended and no exception escaped it.
        DMPDatabaseHelper db = DMPDatabaseHelper.getInstanceForContentId(contentId);
        db.mergeAndRemoveOldChangesDatabase();
    }

    public Map<String,String> allChanges() {
        // The CTE turns a 'ppc' row into 'standard' once its date text is before today minus the
        // 'ppc-threshold' metadata value in days. For example, a threshold of 30 gives
        // date('now','-30 days'), so a change dated 40 days ago reads as 'standard' and one dated
        // 10 days ago stays 'ppc'. With no threshold row, date() gets a NULL modifier and returns
        // NULL, the comparison fails, and the row stays 'ppc'. Only rows whose resulting priority
        // is 'standard' or 'ppc' are returned, newest first.
        Cursor cursor = database.rawQuery("with changes_with_ppc_downgrade as (\n" +
                "  select uid, date, syvirex_id, description, version, anchor, is_viewed, has_notified, update_type, iif(\n" +
                "    update_priority = 'ppc',\n" +
                "    iif(\n" +
                "      date < date('now', (select printf('-%d days', value) from metadata where key = 'ppc-threshold')), \n" +
                "      'standard', \n" +
                "      'ppc'\n" +
                "    ), \n" +
                "    update_priority\n" +
                "  ) as update_priority \n" +
                "  from changes \n" +
                ")\n" +
                "  select uid, update_priority, date from changes_with_ppc_downgrade where update_priority in ('standard', 'ppc') order by date desc", null);
        if (cursor != null) {
            // The LinkedHashMap keeps date-descending order. When one uid has several rows, its
            // key keeps the position of its newest row, but each later put overwrites the value,
            // so the value comes from the oldest row.
            Map<String, String> data = new LinkedHashMap<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    String uid = cursor.getString(0);
                    String update_priority = cursor.getString(1);
                    if (!TextUtils.isEmpty(uid)) {
                        data.put(uid, update_priority);
                    }

                    // Advancing before the isAfterLast test ends the loop right after the last row
                    // is read.
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();

            return data;
        } else {
            return null;
        }
    }

    /**
     * Reads the same priority CTE as allChanges, but keeps rows whose syvirex_id is in ids
     * whatever their priority. It does not skip empty uids, and it returns null when no cursor
     * comes back.
     */
    public Map<String,String> changesForDocumentIds(Collection<String> ids) {
        String[] idArray = ids.toArray(new String[] {});

        int i = 0;
        for (String id: idArray) {
            // Each id is wrapped in double quotes with inner double quotes doubled, so ab"c
            // becomes "ab""c"; a null id becomes the text null. The quoted ids are joined with
            // commas to form the IN list.
            idArray[i++] = "\"" + String.valueOf(id).replace("\"", "\"\"") + "\"";
        }

        String sql = "with changes_with_ppc_downgrade as (\n" +
                "  select uid, date, syvirex_id, description, version, anchor, is_viewed, has_notified, update_type, iif(\n" +
                "    update_priority = 'ppc',\n" +
                "    iif(\n" +
                "      date < date('now', (select printf('-%d days', value) from metadata where key = 'ppc-threshold')), \n" +
                "      'standard', \n" +
                "      'ppc'\n" +
                "    ), \n" +
                "    update_priority\n" +
                "  ) as update_priority \n" +
                "  from changes \n" +
                ")\n" +
                "  select uid, update_priority, date from changes_with_ppc_downgrade where syvirex_id in (" + FMSUtils.join(idArray, ",") + ") order by date desc;";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            Map<String, String> data = new LinkedHashMap<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    data.put(cursor.getString(0), cursor.getString(1));
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();

            return data;
        } else {
            return null;
        }
    }

    /**
     * Holder filled by dataForChange. syvirexIds gathers every row for one uid, while the other
     * fields come from the first row.
     */
    public static class Change {
        public boolean isPracticeChanging() {
            // Putting the literal first means a null updatePriority gives false.
            return "ppc".equals(updatePriority);
        }

        /**
         * Only flag 1, the value of healthEquity, maps to a string resource. Any other value
         * returns 0, which Android never uses as a resource id.
         */
        public int badgeTextForFlag(int flag) {
            switch(flag) {
                case 1:
                    return R.string.dmp_change_health_equity;
            }

            return 0;
        }

        public static final int healthEquity = 1;

        public String uid;
        public ArrayList<String> syvirexIds;
        public Date date;
        public String description;
        public String version;
        public String anchor;
        public boolean isViewed;
        public boolean hasNotified;
        /**
         * dataForChange stores the label joined from update_types here, not the stored key.
         */
        public String updateType;
        public String updatePriority;
        public int flags;
    }

    /**
     * The inner join drops rows whose update_type has no update_types entry. If no rows remain,
     * the result is an empty Change with uid null. A missing cursor or any Throwable returns null.
     */
    public Change dataForChange(String uid) {
        try {
            String query = "select c.syvirex_id, c.date, c.description, c.version, c.anchor, c.is_viewed, c.has_notified, ut.label, c.update_priority, c.change_flags " +
                    "from changes c, update_types ut " +
                    "where ut.key = c.update_type and c.uid = ?;";
            Cursor cursor = database.rawQuery(query, new String[] { uid });
            if (cursor != null) {
                Change change = new Change();

                if (cursor.moveToFirst()) {
                    change.uid = uid;
                    change.syvirexIds = new ArrayList<>();
                    // The stored text is parsed as ISO 8601, with the current time passed as the
                    // second argument.
                    change.date = FMSDate.dateFromISO8601String(cursor.getString(1), new Date());
                    change.description = cursor.getString(2);
                    change.version = cursor.getString(3);
                    change.anchor = cursor.getString(4);
                    change.isViewed = cursor.getInt(5) != 0;
                    change.hasNotified = cursor.getInt(6) != 0;
                    change.updateType = cursor.getString(7);
                    change.updatePriority = cursor.getString(8);
                    change.flags = cursor.getInt(9);

                    // This loop starts at the first row again, adding one syvirex id per row.
                    do {
                        change.syvirexIds.add(cursor.getString(0));

                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }

                cursor.close();

                return change;
            } else {
                return null;
            }
        } catch (Throwable t) {
            FMSLog.e("Error occurred while getting change data", t);
            return null;
        }
    }

    /**
     * Affects every row for uid, across all its syvirex ids.
     */
    public void didNotifyForUid(String uid) {
        database.execSQL("update changes set has_notified = 1 where uid = ?", new String[] { uid });
    }

    public void markAllAsNotified() {
        database.execSQL("update changes set has_notified = 1");
    }
}
