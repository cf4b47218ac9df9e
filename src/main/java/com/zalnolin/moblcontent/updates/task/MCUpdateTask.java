/*
 * Base for update queue steps. It keeps the response and its content id, and it looks up the
 * per-content helpers, telemetry, preference holders and notification center when constructed.
 * start() moves state from 0 (Waiting) to 1 (Progress); error(), finish() and cancel() set it to
 * 2, 3 and 4. error() reports the failure to the queue, while finish() logs the queue state and
 * then either runs a step tied to the listener or defers it. Subclasses override start() and call
 * super first.
 */
package com.zalnolin.moblcontent.updates.task;

import android.os.Handler;

import androidx.core.view.MenuHostHelper;
import androidx.room.RoomOpenHelper;

import com.amplitude.api.DeviceInfo;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.updates.MCUpdateQueue;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.zalnolin.moblcontent.utils.notification.DMPChangesNotifier;
import com.google.firebase.messaging.Store;

import de.greenrobot.dao.internal.LongHashMap$Entry;

import io.sentry.Sentry$$ExternalSyntheticLambda2;
import io.sentry.hints.SessionStartHint;

import java.util.ArrayList;

public abstract class MCUpdateTask {

    /**
     * Static and never assigned here; subclasses post completion events through it, so it must be
     * set before any task completes.
     */
    public static Handler handler;

    public final String contentId;
    public final MCStorageHelper storageHelper;
    public final MCDatabaseHelper dbHelper;
    public final SessionStartHint telemetry;
    public final DMPChangesNotifier changesNotifier;
    public final MCUpdateQueue listener;
    public final LongHashMap$Entry lastUpdateDateLong;
    public final DeviceInfo forceFullDownloadNextUpdate;
    public final DeviceInfo updateDataDone;

    public final RoomOpenHelper currentOperatingMode;
    public final RoomOpenHelper newOperatingMode;

    public final MenuHostHelper notificationCenter;

    public final MCUpdatesResponse updatesResponse;

    /**
     * Codes 0 to 4 as named in getStateDescription; any other value reads as "Unknown".
     */
    public int state;

    public MCUpdateTask(MCUpdateQueue listener, MCUpdatesResponse updatesResponse) {

        // Read from the response first, because every per-content helper below is looked up by
        // this id.
        this.contentId = updatesResponse.contentId;
        this.storageHelper = MCStorageHelper.getInstance();
        this.dbHelper = MCDatabaseHelper.getInstanceForContentId(contentId);
        this.telemetry = SessionStartHint.getInstance();
        this.changesNotifier = DMPChangesNotifier.getInstanceForContentId(contentId);
        this.lastUpdateDateLong = Store.getInstance().provideLastUpdateDatePreferences();
        this.forceFullDownloadNextUpdate = Store.getInstance().provideForceFullDownloadNextUpdatePreferences();
        this.updateDataDone = Store.getInstance().provideUpdateDataDone();
        this.currentOperatingMode = Store.getInstance().provideCurrentOperatingMode();
        this.newOperatingMode = Store.getInstance().provideNewOperatingMode();
        this.notificationCenter = MenuHostHelper.getInstance();

        this.state = 0;

        this.listener = listener;
        this.updatesResponse = updatesResponse;
    }

    public void start() {
        state = 1;
        listener.getClass();
    }

    public void cancel() {
        // Only changes the state; it does not notify the listener or stop a running download.
        this.state = 4;
    }

    public void error() {
        this.state = 2;
        // The failure goes straight to the queue, with no deferral, unlike finish().
        listener.updateFinishedWithError();
    }

    public void finish() {
        this.state = 3;
        listener.logQueueState();
        //run the next step now, or queue it while the application defers runnables
        MCApplication instance = MCApplication.getInstance();
        Sentry$$ExternalSyntheticLambda2 next = new Sentry$$ExternalSyntheticLambda2(listener, 6);
        // The null check and the add happen together while holding the application lock, so other
        // code synchronizing on that instance cannot interleave between them.
        synchronized (instance) {
            ArrayList runnables = instance.runnables;
            // A null list runs the next step now on the calling thread; otherwise the step is
            // queued on the application's list.
            if (runnables == null) {
                next.run();
            } else {
                runnables.add(next);
            }
        }
    }

    public final String getStateDescription() {
        String descr = "Unknown";
        switch (state) {
            case 0:
                descr = "Waiting";
                break;
            case 1:
                descr = "Progress";
                break;
            case 2:
                descr = "Error";
                break;
            case 3:
                descr = "Done";
                break;
            case 4:
                descr = "Cancelled";
                break;
        }

        return descr;
    }
}
