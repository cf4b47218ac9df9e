/*
 * Applies a downloaded incremental update file to the SQLite database of one content id, on a
 * low-priority background thread. The worker attaches the file, then every user table goes through
 * the worker's deletion step, then its inserting step, and finally sqlite_sequence is updated.
 * Each phase stops at its first failing table. Progress is posted as parts 2 and 3 of a three-part
 * run. A MigrateEvent carrying success and error is posted at the end, and any failure sets the
 * preference that forces a full download next time.
 */
package com.syvirex.dmp.updates.model;

import android.database.Cursor;

import com.syvirex.dmp.DMPNotification;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.updates.model.incremental.DMPMigrateWorker;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DMPIncrementalMigration {
    /**
     * Holds one instance per content id, created on first request and kept afterwards, so the
     * cached table list survives between migrations.
     */
    private static final HashMap<String, DMPIncrementalMigration> instances = new HashMap<>();
    DMPDatabaseHelper dbHelper;
    private ArrayList<String> allTables = null;


    DMPMigrateWorker migrateWorker;
    String contentId;
    FMSNotificationCenter notificationCenter;
    DMPBooleanPreference forceFullDownloadNextUpdate;
    DMPTelemetry telemetry;

    private DMPIncrementalMigration(String contentId) {
        this.contentId = contentId;
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        notificationCenter = FMSNotificationCenter.getInstance();
        telemetry = DMPTelemetry.getInstance();
    }

    public static DMPIncrementalMigration getInstanceForContentId(String contentId) {
        if (instances.get(contentId) == null) {
            instances.put(contentId, new DMPIncrementalMigration(contentId));
        }

        return instances.get(contentId);
    }

    public void startMigrate(File file) {
        // A fresh worker is made for each migration, but dbHelper and the table list are reused
        // from the cached instance.
        migrateWorker = new DMPMigrateWorker(dbHelper);
        migrate(file);
    }

    private void migrate(File file) {
        Thread thread = new Thread(() -> {
            MigrateEvent event = new MigrateEvent();
            migrateWorker.doAttach(file, event);

            // If attaching fails, the migration and the detach are both skipped and only the
            // full-download flag is set.
            if (event.success) {
                String failureReason = doMigrate(event);
                // setTransactionSuccess is called only when all three phases succeeded, and always
                // before doDetach. On failure, the doMigrate message becomes the telemetry failure
                // reason.
                if (event.success) {
                    migrateWorker.setTransactionSuccess();
                } else {
                    telemetry.addTelemetryEntry("dm-content-update-failed",
                            "failure-reason", failureReason);
                    forceFullDownloadNextUpdate.set(true);
                }
                migrateWorker.doDetach(file);
            } else {
                forceFullDownloadNextUpdate.set(true);
            }

            //migrate event carries success and error, post it
            notificationCenter.postNotification(event);
        });


        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Runs deletion, inserting and the sqlite_sequence update in that order, each only if the
     * previous one succeeded. Returns a short reason string, either success or the phase that
     * failed, and leaves event.success holding the result of the last phase run.
     */
    private String doMigrate(MigrateEvent event) {
        String message;
        FMSLog.i("Incremental Migration install: doMigrate start");

        event.success = deletionProcess(event);
        if (event.success) {
            event.success = insertingProcess(event);
            if (event.success) {
                event.success = migrateWorker.doMigrateForSequence();
                if (!event.success) {
                    message = "failed-to-update-sqlite_sequence";
                } else {
                    message = "success";
                }
            } else {
                message = "failed-to-insert-records";
            }
        } else {
            message = "failed-to-delete-records";
        }

        FMSLog.i("Incremental Migration install: doMigrate finish: " + message);
        return message;
    }

    private boolean deletionProcess(MigrateEvent event) {
        long startTime = Calendar.getInstance().getTimeInMillis();

        // Progress is posted before each table is processed, so loaded runs from 0 to count minus
        // 1 and never fills the part. With 4 tables, table 1 gives 1/3 * 1/4 * 100 + 33.33, about
        // 41.67 percent overall.
        for (int i = 0; i < getAllTables().size(); i++) {
            UpdateEvents.UpdateDownloadProgress updateDownloadProgress = new UpdateEvents.UpdateDownloadProgress();
            updateDownloadProgress.downloadProgressEvent =
                    new DownloadProgressEvent((long) i, (long) getAllTables().size(), 2, 3);
            notificationCenter.postNotification(updateDownloadProgress);

            String table = getAllTables().get(i);

            if (!migrateWorker.doDeletion(table)) {
                event.error = "error in deletionProcess:" + table;
                return false;
            }
        }

        long endTime = Calendar.getInstance().getTimeInMillis() - startTime;
        FMSLog.i("deletionProcess  time:" + endTime);

        return true;
    }

    private boolean insertingProcess(MigrateEvent event) {
        long startTime = Calendar.getInstance().getTimeInMillis();

        // Same per-table pattern as deletion but reported as part 3 of 3, so with 4 tables j = 0
        // starts at 66.67 percent.
        for (int j = 0; j < getAllTables().size(); j++) {
            UpdateEvents.UpdateDownloadProgress updateDownloadProgress = new UpdateEvents.UpdateDownloadProgress();
            updateDownloadProgress.downloadProgressEvent =
                    new DownloadProgressEvent((long) j, (long) getAllTables().size(), 3, 3);

            notificationCenter.postNotification(updateDownloadProgress);
            if (!migrateWorker.doInserting(getAllTables().get(j))) {
                event.error = "error in insertingProcess:" + getAllTables().get(j);
                return false;
            }
        }

        long endTime = Calendar.getInstance().getTimeInMillis() - startTime;

        FMSLog.i("insertingProcess  time:" + endTime);
        return true;
    }

    private ArrayList<String> getAllTables() {
        // Table names are queried from sqlite_master once and then cached, leaving out
        // sqlite_sequence and android_metadata. Later calls return the same list even if the
        // schema changes.
        if (allTables == null) {
            allTables = new ArrayList<>();
            Cursor cursor = dbHelper.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    String tableName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if (!tableName.equals("sqlite_sequence") && !tableName.equals("android_metadata")) {
                        allTables.add(tableName);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        return allTables;
    }

    /**
     * Within this class, error is set only by the deletion and inserting phases and names the
     * failing table. success is set first by the attach step and then by each phase.
     */
    public static class MigrateEvent extends DMPNotification {
        public String error;
        public boolean success;
    }

}
