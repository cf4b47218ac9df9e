/*
 * Migrates an incremental database file that was already downloaded, on a minimum-priority
 * background thread, or finishes at once if that file is absent. Before the thread starts, an
 * observer is registered for "MCNotification"; both error() and finish() remove it and clear the
 * field, so a second call skips the removal. incremental and incrementalMigration must be set
 * before start(), which reads incremental directly.
 */
package com.zalnolin.moblcontent.updates.task;

import com.zalnolin.dmx.DMXDynaAISearchResultsController$$ExternalSyntheticLambda5;
import com.zalnolin.fmslib.FMSNotificationCenter$Observer;
import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.updates.MCUpdateQueue;
import com.zalnolin.moblcontent.updates.model.MCIncrementalMigration;

import io.sentry.Scopes$$ExternalSyntheticLambda0;

import java.io.File;

public final class MCIncrementalMigrationTask extends MCUpdateTask {

    public MCIncrementalMigration incrementalMigration;
    public File incremental;

    public FMSNotificationCenter$Observer notificationObserver;

    public MCIncrementalMigrationTask(MCUpdateQueue listener, MCUpdatesResponse updatesResponse) {
        super(listener, updatesResponse);
    }

    @Override
    public final void start() {
        super.start();

        if (incremental.exists()) {
            notificationObserver = notificationCenter.addObserver(
                    "MCNotification",
                    new DMXDynaAISearchResultsController$$ExternalSyntheticLambda5(this, 6));

            //migrate the incremental database on a low priority background thread
            Thread thread = new Thread(new Scopes$$ExternalSyntheticLambda0(10, incrementalMigration, incremental));
            thread.setPriority(Thread.MIN_PRIORITY);
            // start() returns without waiting for the migration thread.
            thread.start();

        } else {
            finish();
        }
    }

    @Override
    public final void error() {
        if (notificationObserver != null) {
            notificationCenter.removeObserver(notificationObserver);
            notificationObserver = null;
        }

        super.error();
    }


    @Override
    public final void finish() {
        if (notificationObserver != null) {
            notificationCenter.removeObserver(notificationObserver);
            notificationObserver = null;
        }

        super.finish();
    }
}
