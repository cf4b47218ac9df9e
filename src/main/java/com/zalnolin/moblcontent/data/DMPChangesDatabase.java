/*
 * Keeps a SQLite store of topic changes, update-type labels and metadata for each content id, with
 * one open instance per id reached through getInstanceForContentId. The constructor opens
 * topic_changes.db in that content's database folder. It creates the schema when the changes table
 * cannot be queried and otherwise tries to add the change_flags column. update writes a server
 * changes response in one transaction and then has MCDatabaseHelper merge and remove the old
 * changes database. dataForChange reads one change back, joined to its update-type label.
 */
package com.zalnolin.moblcontent.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.amplitude.api.DeviceInfo;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.net.response.MCChangesResponse;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.google.firebase.messaging.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.lingala.zip4j.core.HeaderReader;

public final class DMPChangesDatabase {
  /**
   * Maps content id to instance; getInstanceForContentId creates it on first lookup and never
   * removes entries.
   */
  public static HashMap instances;
  public final SQLiteDatabase database;
  public final String contentId;
  /**
   * Boolean preference that update reads to choose the has_notified value written for new rows.
   */
  public final DeviceInfo recentUpdateNotifications;

  public DMPChangesDatabase(String contentId) {
    super();
    this.contentId = contentId;
    this.recentUpdateNotifications = new DeviceInfo(3, Store.getInstance().store, "RecentUpdateNotifications", false);

    // The file sits in the content's own folder, so each content id has a separate changes store.
    File databaseFolder = MCStorageHelper.getInstance().getDatabaseFolderForContentId(contentId);
    File databaseFile = new File(databaseFolder, "topic_changes.db");
    database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);

    try {
      // A count query serves as a probe: if the changes table is missing it throws, and control
      // moves to schema creation.
      Cursor result = database.rawQuery("select count(*) from changes", null);
      if (null != result)
        result.close();
    } catch (Exception ignored) {
      ignored.printStackTrace();

      // The changes table is missing, so create the whole schema
      try {
        // uid plus syvirex_id is unique, so one change uid can span several rows, one per syvirex
        // id; update deletes each pair before inserting it again.
        database.execSQL("CREATE TABLE IF NOT EXISTS changes\t(id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, date TEXT NOT NULL, syvirex_id TEXT NOT NULL, description TEXT NOT NULL, version TEXT NOT NULL, anchor TEXT NOT NULL, is_viewed INT NOT NULL, has_notified INT NOT NULL, update_type TEXT NOT NULL, update_priority TEXT NOT NULL,  change_flags INT NOT NULL DEFAULT 0, UNIQUE (uid, syvirex_id));");
        database.execSQL("CREATE TABLE IF NOT EXISTS metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL);");
        database.execSQL("CREATE TABLE IF NOT EXISTS update_types (key TEXT PRIMARY KEY, label TEXT NOT NULL);");
        database.execSQL("CREATE INDEX IF NOT EXISTS changes_uid_idx ON changes (uid);");
        database.execSQL("CREATE INDEX IF NOT EXISTS changes_date_idx ON changes (date);");
        database.execSQL("CREATE INDEX IF NOT EXISTS changes_syvirex_id_idx ON changes (syvirex_id);");
        database.execSQL("CREATE INDEX IF NOT EXISTS changes_update_type_idx ON changes (update_type);");
        database.execSQL("CREATE INDEX IF NOT EXISTS changes_update_priority_idx ON changes (update_priority);");        
      } catch (Exception e) {
        e.printStackTrace();
        Log.e(MCApplication.APP_LOG_TAG, "Error creating changes database setup.");
	// A setup failure is recorded under an event name with an empty property map; construction
	// still completes with whatever schema exists.
	HeaderReader.addEntry("dmp_android_changes_db_setup_failed", new LinkedHashMap<String, String>());
      }
      
      // A new schema already includes change_flags, so the column step below is skipped.
      return;
    }

    // Existing databases may lack the change_flags column; the error when it already exists is ignored
    try {
      // This runs on every construction of an existing database, so the line is logged even when
      // the column is already present.
      FMSLog.i("Adding the change_flags column to changes for contentId " + contentId);
      database.execSQL("ALTER TABLE changes ADD COLUMN change_flags INT NOT NULL DEFAULT 0;\n");
    } catch (Exception ignored) { }
  }

  /**
   * Each content id opens its database once and keeps that instance for the life of the process.
   */
  public static DMPChangesDatabase getInstanceForContentId(String contentId) {
    if (null == DMPChangesDatabase.instances) {
      DMPChangesDatabase.instances = new HashMap();
    }
    if (null == DMPChangesDatabase.instances.get(contentId)) {
      DMPChangesDatabase instance = new DMPChangesDatabase(contentId);
      DMPChangesDatabase.instances.put(contentId, instance);
    }
    return (DMPChangesDatabase) DMPChangesDatabase.instances.get(contentId);
  }

  /**
   * Returns null when the query throws. If no row matches, it returns a Change with null fields
   * and flags 0. Because of the inner join, this also happens when the change's update_type has no
   * label in update_types.
   */
  public final DMPChangesDatabase$Change dataForChange(String uid) {
    String[] params = {
            uid
    };

    try {
      // The order of the select list fixes the column indexes read below; changing the select
      // means renumbering them.
      Cursor result = database.rawQuery("select c.syvirex_id, c.date, c.description, c.version, c.anchor, c.is_viewed, c.has_notified, ut.label, c.update_priority, c.change_flags from changes c, update_types ut where ut.key = c.update_type and c.uid = ?;", params);
      if (null != result) {
        DMPChangesDatabase$Change change = new DMPChangesDatabase$Change();
        if (result.moveToFirst()) {
          change.syvirexIds = new ArrayList();
          change.date = FMSDate.dateFromISO8601String(result.getString(1), new Date());
          change.description = result.getString(2);
          String version = result.getString(3);
          change.anchor = result.getString(4);
          int isViewed = result.getInt(5);
          change.hasNotified = 0 != result.getInt(6);
          change.updateType = result.getString(7);
          change.updatePriority = result.getString(8);
	  change.flags = result.getInt(9);

          // One row per syvirex_id sharing this change
          while (true) {
            // Scalar fields come from the first row and only syvirex_id is gathered; a uid stored
            // for ids A and B gives syvirexIds [A, B] in cursor order.
            change.syvirexIds.add(result.getString(0));
            result.moveToNext();
            if (result.isAfterLast()) {
              break;
            }
          }
        }
        result.close();
        return change;
      }
    } catch (Throwable throwable) {
      // Any failure during the read is logged and becomes a null result.
      FMSLog.log("Error occurred while getting change data", 1, throwable);
    }

    return null;
  }

  /**
   * Writes each change, update-type label and metadata entry as a delete followed by an insert,
   * all in one transaction, so an exception midway rolls every table back.
   */
  public final void update(MCChangesResponse mcChangesResponse) {
    boolean hasViewedRecentNotification = this.recentUpdateNotifications.get();
    // has_notified is the inverse of the preference: true writes 0 and false writes 1 for every
    // row in this response.
    int hasNotified = !hasViewedRecentNotification ? 1 : 0;
    SQLiteDatabase db = database;
    db.beginTransaction();
    try {
    MCChangesResponse.Change[] updChanges = mcChangesResponse.changes;
    int i = 0;

    for (int length = updChanges.length; i < length; ++i) {
      MCChangesResponse.Change updDataChange = updChanges[i];
      Object[] params = new Object[10];
      Object[] paramsIdent = new Object[2];
      paramsIdent[0] = updDataChange.uid;
      paramsIdent[1] = updDataChange.syvirex_id;
      // Deleting the (uid, syvirex_id) pair first stops the UNIQUE constraint from failing and
      // replaces an older copy of the same change.
      db.execSQL("delete from changes where uid = ? and syvirex_id = ?", paramsIdent);
      String uid = updDataChange.uid;
      params[0] = uid;
      params[1] = updDataChange.date;
      params[2] = updDataChange.syvirex_id;
      params[3] = updDataChange.description;
      params[4] = updDataChange.version;
      params[5] = updDataChange.anchor;
      params[6] = hasNotified;
      String updateType = updDataChange.update_type;
      String updatePriority = updDataChange.update_priority;
      Integer flags = updDataChange.flags;
      params[7] = updateType;
      params[8] = updatePriority;
      params[9] = flags;
      // is_viewed is written as literal 0, so a change sent again reads as unviewed; the ten
      // params fill the ten placeholders in order.
      db.execSQL("insert into changes (uid,date,syvirex_id,description,version,anchor,is_viewed,has_notified,update_type,update_priority,change_flags) values (?,?,?,?,?,?,0,?,?,?,?)", params);
    }

    // dataForChange joins on these labels, so a change whose type never gets a label here cannot
    // be read back.
    Iterator it = mcChangesResponse.update_types.keySet().iterator();

    while (it.hasNext()) {
      String key = (String) it.next();
      Object[] params = new Object[2];
      Object[] paramsIdent = new Object[1];
      paramsIdent[0] = key;
      params[0] = key;
      db.execSQL("delete from update_types where key = ?", paramsIdent);
      params[1] = mcChangesResponse.update_types.get(key);
      db.execSQL("insert into update_types(key,label) values (?,?)", params);
    }

    Iterator it2 = mcChangesResponse.metadata.keySet().iterator();

    // Same delete-then-insert per key as update_types; stored keys missing from the response stay
    // in place.
    while (it2.hasNext()) {
      String key = (String) it2.next();
      Object[] params = new Object[2];
      Object[] paramsIdent = new Object[1];
      paramsIdent[0] = key;
      params[0] = key;
      db.execSQL("delete from metadata where key = ?", paramsIdent);
      params[1] = mcChangesResponse.metadata.get(key);
      db.execSQL("insert into metadata(key,value) values (?,?)", params);
    }

    // Without this mark, endTransaction rolls back every write above.
    db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    // Runs only after the commit, and only when no exception escaped the transaction block.
    MCDatabaseHelper.getInstanceForContentId(contentId).mergeAndRemoveOldChangesDatabase();
  }
}
