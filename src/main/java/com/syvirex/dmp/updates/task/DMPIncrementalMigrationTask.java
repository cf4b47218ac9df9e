/*
 * Applies a previously downloaded "incremental" file to the content database through
 * DMPIncrementalMigration, or finishes at once when no such file exists. It listens for a
 * MigrateEvent on the "DMPNotification" name and records the last update time on success. The
 * listener is removed whenever the task finishes or fails.
 */
package com.syvirex.dmp.updates.task;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.model.DMPIncrementalMigration;
import com.syvirex.dmp.updates.model.DMPIncrementalMigration.MigrateEvent;

import java.io.File;
import java.util.Calendar;

public class DMPIncrementalMigrationTask extends DMPUpdateTask {
    /**
     * Field initializers run after the superclass constructor returns, so contentId and
     * storageHelper are already set when these lines use them.
     */
    DMPIncrementalMigration incrementalMigration = DMPIncrementalMigration.getInstanceForContentId(contentId);
    Object notificationObserver;
    File incremental = new File(storageHelper.getDatabaseFolderForContentId(contentId), "incremental");

    public DMPIncrementalMigrationTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse) {
        super(application, listener, updatesResponse);
    }

    @Override
    public void start() {
        super.start();
        if (incremental.exists()) {
            startIncrementalMigration(incremental);
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Removing and clearing the observer stops later MigrateEvents from calling finish or
        // error again. The null check makes a repeated call skip the removal.
        if (notificationObserver != null) {
            notificationCenter.removeObserver(notificationObserver);
            notificationObserver = null;
        }
        super.finish();
    }

    @Override
    public void error() {
        if (notificationObserver != null) {
            notificationCenter.removeObserver(notificationObserver);
            notificationObserver = null;
        }
        super.error();
    }


    private void startIncrementalMigration(File incremental) {
        // The observer is registered before startMigrate is called, so the task is already
        // listening when the migration reports.
        notificationObserver = notificationCenter.addObserver("DMPNotification", notification -> {
            // Any other notification posted under the same name is ignored.
            if (notification instanceof MigrateEvent) {
                if (((MigrateEvent) notification).success) {
                    lastUpdateDateLong.set(Calendar.getInstance().getTimeInMillis());
                    finish();
                } else {
                    error();
                }
            }
        });
        incrementalMigration.startMigrate(incremental);
    }

    @Override
    public String getDescription() {
        return "DMPIncrementalMigrationTask";
    }
}
