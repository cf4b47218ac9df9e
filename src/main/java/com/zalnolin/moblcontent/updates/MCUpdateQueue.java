/*
 * Runs a content update as an ordered list of steps, started one at a time. initUpdateQueue turns
 * an updates diff into step definitions, and addToQueue drops repeats. Each startNextStep call
 * either starts the first step that has no task yet or, once no step is running, ends the update.
 * On success, ending copies the new operating mode over the current one and may schedule an alert
 * on the foreground activity. Both outcomes then cancel and clear the steps, post an event and
 * call the listener.
 */
package com.zalnolin.moblcontent.updates;

import android.app.BackgroundServiceStartNotAllowedException;

import androidx.constraintlayout.core.SolverVariable$Type$EnumUnboxingSharedUtility;
import androidx.core.view.MenuHostHelper;
import androidx.room.RoomOpenHelper;

import com.amplitude.api.DeviceInfo;
import com.datadog.trace.api.naming.SpanNaming;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.updates.task.MCUpdateTask;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.google.android.material.button.MaterialButton$$ExternalSyntheticLambda2;

import io.sentry.util.LogUtils;

import java.io.File;
import java.util.ArrayList;

public final class MCUpdateQueue
{
    /**
     * Raw list of MCUpdateQueue$TaskDefinition. List order is run order, because startNextStep
     * walks it from the front.
     */
    public ArrayList queue;
    public MCApplication application;
    /**
     * Must be an MCUpdateHelper or null, because both finish paths cast it and any other
     * implementation would throw ClassCastException.
     */
    public MCUpdateQueue$QueueListener listener;
    public MCStorageHelper storageHelper;
    public DeviceInfo updateDataDone;
    public RoomOpenHelper currentOperatingMode;
    public RoomOpenHelper newOperatingMode;
    /**
     * Stays set until an alert is actually scheduled, so an update that finishes with no
     * foreground activity carries the alert over to a later update.
     */
    public DeviceInfo alertOnNextUpdateCompletion;

    public final synchronized void addToQueue(MCUpdateQueue$TaskDefinition task)
    {
        FMSLog.i("MCUpdateQueue::addToQueue(" + task.getDescription() + ", " + task.updatesResponse.contentId + ")");

        // Ignore duplicate tasks
        for (MCUpdateQueue$TaskDefinition t : (ArrayList<MCUpdateQueue$TaskDefinition>) queue)
        {
            // A step counts as a repeat when both its code and its contentId match a listed one,
            // and the first one listed wins. So calling initUpdateQueue twice for the same content
            // before the queue is cleared adds nothing the second time.
            if (t.type == task.type && t.updatesResponse.contentId.equals(task.updatesResponse.contentId))
            {
                FMSLog.i("  ignoring duplicate task");
                return;
            }
        }

        queue.add(task);
    }

    public final synchronized void clearQueue()
    {
        FMSLog.i("MCUpdateQueue::clearQueue()");

        // Cancel tasks if running
        for (MCUpdateQueue$TaskDefinition task : (ArrayList<MCUpdateQueue$TaskDefinition>) queue)
        {
            // Only started steps have a task to cancel, and the reference is dropped before the
            // list itself is emptied.
            if (task.task != null)
            {
                task.task.cancel();
                task.task = null;
            }
        }

        queue.clear();
    }

    public final synchronized void startNextStep()
    {

        FMSLog.i("MCUpdateQueue::startNextStep()");

        int errors = 0;
        // Example with steps [zip determination done, zip download failed, missed assets not
        // started]: the third step has no task, so it is built and started, and the call returns.
        // A later call returns early while that step's state is 1. Once it is neither 1 nor
        // unstarted, the loop ends with errors = 1 and updateFinishedWithError runs. A failed step
        // does not stop the steps after it. An empty list goes straight to updateFinished.
        for (MCUpdateQueue$TaskDefinition taskDefinition : (ArrayList<MCUpdateQueue$TaskDefinition>) queue)
        {
            if (taskDefinition.task == null)
            {
                try
                {
                    MCUpdateTask task = taskDefinition.getTaskInstance(this);
                    taskDefinition.task = task;
                    task.start();
                }
                catch (BackgroundServiceStartNotAllowedException e) {
                    FMSLog.log("Trying to startNextStep while in background.", 1, e);
                    taskDefinition.task = null;
                }
                return;
            }

            if (taskDefinition.task.state == 1)
            {
                // One more step still running
                return;
            }

            if (taskDefinition.task.state == 2)
            {
                // One more step completed with an error
                errors++;
            }
        }

        if (errors == 0)
            updateFinished();
        else
            updateFinishedWithError();
    }


    public final synchronized void stopAllUpdates()
    {
        FMSLog.i("MCUpdateQueue::stopAllUpdates()");

        // Logging first records each step's final state before clearQueue cancels the tasks and
        // empties the list.
        logQueueState();
        clearQueue();
    }

    public final void updateFinished()
    {
        FMSLog.i("MCUpdateQueue::updateFinished()");

        if (!updateDataDone.get())
            updateDataDone.set(true);
        // The current operating mode becomes the one this update ran with, and update keeps that
        // value for the alert check below.
        int update = LogUtils.operatingModeWithOrdinal(newOperatingMode.get());
        currentOperatingMode.set(update);

        if (alertOnNextUpdateCompletion.get())
        {
            FMSActivity activity = FMSActivity.foregroundActivity;
            // No alert is scheduled when update is 1 or no activity is in the foreground, and the
            // flag then stays set.
            if (activity != null && update != 1)
            {
                alertOnNextUpdateCompletion.set(false);
                activity.runOnUiThread(new MaterialButton$$ExternalSyntheticLambda2(update, activity));
            }
        }

        // The list is emptied before the listener is called, so a listener that starts a new
        // update begins from an empty queue.
        stopAllUpdates();
        MenuHostHelper.getInstance().postNotification(new MCUpdateEvents$UpdateStarted());

        // Send a callback

        if (listener != null)
        {
            FMSLog.i("  calling onFinished");
            MCUpdateHelper updateHelper = (MCUpdateHelper)listener;
            updateHelper.setUpdateFinished();
        }
    }

    /**
     * Runs the same wrap-up as updateFinished but leaves updateDataDone, the operating modes and
     * the pending alert untouched.
     */
    public final void updateFinishedWithError()
    {
        FMSLog.i("MCUpdateQueue::updateFinishedWithError()");

        stopAllUpdates();
        MenuHostHelper.getInstance().postNotification(new MCUpdateEvents$UpdateStarted());
        // Send a callback

        if (listener != null)
        {
            FMSLog.i("  calling onFinished");
            MCUpdateHelper updateHelper = (MCUpdateHelper)listener;
            updateHelper.setUpdateFinished();
        }
    }

    public final synchronized void initUpdateQueue(SpanNaming updatesDiff)
    {
        FMSLog.i("MCUpdateQueue::initUpdateQueue()");
        String contentId = ((MCUpdatesResponse) updatesDiff.namingSchema).contentId;
        int index = updatesDiff.version;
        boolean removeOlderFormat = true;
        // Zip determination is always added first, then the zip download when the response lists
        // assets. The switch then picks the database steps from the ordinal of the diff's version.
        addToQueue(new MCUpdateQueue$TaskDefinition(10, (MCUpdatesResponse) updatesDiff.namingSchema, this));
        if (((MCUpdatesResponse) updatesDiff.namingSchema).assets != null)
            addToQueue(new MCUpdateQueue$TaskDefinition(4, (MCUpdatesResponse) updatesDiff.namingSchema, this));
        switch (SolverVariable$Type$EnumUnboxingSharedUtility.ordinal(index)) {
            case 1:
                MCDatabaseHelper databaseHelper = MCDatabaseHelper.getInstanceForContentId(contentId);
                String updateVersion = ((MCUpdatesResponse) updatesDiff.namingSchema).version;
                Boolean forceUpdate = false;
                // A database download is forced when the force flag is set, the database file is
                // missing, the helper's current and new operating modes differ, or the stored
                // version differs from the response's version.
                if (databaseHelper.forceFullDownloadNextUpdate.get()
                        || !databaseHelper.getFileToDb().exists()
                        || databaseHelper.currentOperatingMode.get() !=
                        databaseHelper.newOperatingMode.get())
                    forceUpdate = true;
                else if (!updateVersion.equals(databaseHelper.getVersionDb()))
                    forceUpdate = true;
                if (forceUpdate) {
                    // removeOlderFormat picks the download, where true gives code 1 (full) and
                    // false gives code 0 (lite). Mode ordinal 0 gives lite only when
                    // mc_install_options contains minimal, for example [full, minimal]. Ordinal 1
                    // always gives lite, and any other ordinal keeps the full download.
                    switch (LogUtils.operatingModeWithOrdinal(newOperatingMode.get())) {
                        case 0:
                            // Lite download only when the "minimal" install option is offered
                            String[] installOptions = MCApplication.getInstance().getResources()
                                    .getStringArray(R.array.mc_install_options);
                            for (String option : installOptions) {
                                if (option.equals("minimal")) {
                                    removeOlderFormat = false;
                                    break;
                                }
                            }
                            break;
                        case 1:
                            removeOlderFormat = false;
                            break;
                    }
                    addToQueue(new MCUpdateQueue$TaskDefinition(removeOlderFormat ? 1 : 0, (MCUpdatesResponse) updatesDiff.namingSchema, this));
                }
                // The changes database is downloaded only when the response has changes and
                // topic_changes.db is not yet in the content's database folder.
                if (((MCUpdatesResponse) updatesDiff.namingSchema).changes != null &&
                        !new File(storageHelper.getDatabaseFolderForContentId(contentId), "topic_changes.db").exists())
                    addToQueue(new MCUpdateQueue$TaskDefinition(6, (MCUpdatesResponse) updatesDiff.namingSchema, this));
                break;
            // Ordinal 2 downloads the incremental database before migrating it, while ordinal 0
            // only migrates.
            case 2:
                addToQueue(new MCUpdateQueue$TaskDefinition(2, (MCUpdatesResponse) updatesDiff.namingSchema, this));
                addToQueue(new MCUpdateQueue$TaskDefinition(3, (MCUpdatesResponse) updatesDiff.namingSchema, this));
                break;
            case 0:
                addToQueue(new MCUpdateQueue$TaskDefinition(3, (MCUpdatesResponse) updatesDiff.namingSchema, this));
                break;
        }
        // Missed assets, then the changes update when changes exist, then asset cleanup always
        // close the queue. No step with code 9 is added here.
        addToQueue(new MCUpdateQueue$TaskDefinition(5, (MCUpdatesResponse) updatesDiff.namingSchema, this));
        if (((MCUpdatesResponse) updatesDiff.namingSchema).changes != null)
            addToQueue(new MCUpdateQueue$TaskDefinition(7, (MCUpdatesResponse) updatesDiff.namingSchema, this));
        addToQueue(new MCUpdateQueue$TaskDefinition(8, (MCUpdatesResponse) updatesDiff.namingSchema, this));
    }

    public final synchronized void logQueueState()
    {
        for (MCUpdateQueue$TaskDefinition taskDefinition : (ArrayList<MCUpdateQueue$TaskDefinition>) queue)
        {
            String description = taskDefinition.getDescription();
            if (taskDefinition.task == null)
                FMSLog.i(description + ": was not started");
            else
                FMSLog.i(description + ": " + taskDefinition.task.getStateDescription());
        }
    }

}
