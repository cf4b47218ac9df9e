/*
 * Builds and runs an ordered list of update tasks for a content download, starting one task at a
 * time. initUpdateQueue turns a DMPUpdateState into TaskDefinition entries and skips any entry
 * whose type and content id are already queued. startNextStep then walks the list in insertion
 * order, starting the first entry without a task and stopping at any task still running. Each task
 * reports back through the TaskListener callbacks: a normal finish schedules another
 * startNextStep, while an error ends the whole update. When no entry is left to start or wait on,
 * the queue stores the finished state and operating mode in preferences, may show a completion
 * alert, clears itself and notifies the QueueListener.
 */
package com.syvirex.dmp.updates;

import android.app.BackgroundServiceStartNotAllowedException;

import androidx.annotation.IntDef;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.task.DMPAssetCleanupTask;
import com.syvirex.dmp.updates.task.DMPAssetUpdateTask;
import com.syvirex.dmp.updates.task.DMPAssetZipDownloadTask;
import com.syvirex.dmp.updates.task.DMPChangesUpdateTask;
import com.syvirex.dmp.updates.task.DMPDatabaseUpdateTask;
import com.syvirex.dmp.updates.task.DMPIncrementalMigrationTask;
import com.syvirex.dmp.updates.task.DMPInitialDownloadDoneTask;
import com.syvirex.dmp.updates.task.DMPUpdateTask;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

/**
 * Queue that manages calling out the next steps required for managing the data update.
 */
public class DMPUpdateQueue implements DMPUpdateTask.TaskListener
{
    /**
     * Task type codes stored in TaskDefinition.type. They only need to be distinct, because tasks
     * run in the order they were added to the queue, not by code value.
     */
    public static final int liteDB = 0;
    public static final int fullDB = 1;
    public static final int dbIncrDownload = 2;
    public static final int dbIncrMigration = 3;
    public static final int assetZipDownload = 4;
    public static final int missedAssetDownload = 5;
    public static final int changesDbDownload = 6;
    public static final int changesDBUpdate = 7;
    public static final int assetCleanup = 8;

    /**
     * Queued only by addInitialDownloadDoneTask, never by initUpdateQueue.
     */
    public static final int initialDownloadDone = 9;

    //@formatter:off
    @IntDef({
        // @IntDef lets Android lint flag ints outside these ten codes wherever @TaskType is
        // applied.
        liteDB,         // 0
        fullDB,         // 1
        dbIncrDownload, // 2
        dbIncrMigration, // 3
        assetZipDownload, //4
        missedAssetDownload, //5
        changesDbDownload, //6
        changesDBUpdate, //7
        assetCleanup, //8
        initialDownloadDone //9
    })
    //@formatter:on
    public @interface TaskType
    {
    }


    /**
     * Singletons and preference handles fetched once in the constructor. updateFinished writes
     * updateDataDone, currentOperatingMode and alertOnNextUpdateCompletion, and newOperatingMode
     * decides between lite and full database tasks.
     */
    DMPApplication application;
    DMPStorageHelper storageHelper;
    DMPBooleanPreference alertOnNextUpdateCompletion;
    DMPBooleanPreference updateDataDone;
    DMPIntPreference currentOperatingMode;
    DMPIntPreference newOperatingMode;
    DMPIntPreference localAssetCategories;
    /**
     * Optional callback that is told once the queue has been cleared, on both the success and
     * error paths; it may be null.
     */
    QueueListener listener;


    public DMPUpdateQueue()
    {
        FMSLog.i("DMPUpdateQueue()");
        application = DMPApplication.getInstance();
        storageHelper = DMPStorageHelper.getInstance();
        alertOnNextUpdateCompletion = DMPDataModule.getInstance().provideAlertOnNextUpdateCompletion();
        updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
        localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();

    }


    /**
     * Pending, running and finished entries in run order; every method that touches this list is
     * synchronized. Entries stay here after their task finishes, which is how startNextStep counts
     * errors and detects that all work is done. Only clearQueue empties it.
     */
    ArrayList<TaskDefinition> queue = new ArrayList<>();


    private synchronized void clearQueue()
    {
        FMSLog.i("DMPUpdateQueue::clearQueue()");
        queue.clear();
    }
    
    /**
     * Appends the tasks for one update, and addToQueue drops any repeated type and content id
     * pair. Example: an INCREMENTAL state with assets and changes-database support yields, in
     * order, zip download, incremental download, incremental migration, missed assets, changes
     * update and asset cleanup.
     */
    public synchronized void initUpdateQueue(DMPUpdateState aState) 
    {
        FMSLog.i("DMPUpdateQueue::initUpdateQueue()");
        // if there is no updatesResponse.assets for this content id, the zip download is not needed
        if (aState.updatesResponse.assets != null)
        {
            addToQueue(new TaskDefinition(assetZipDownload, aState.updatesResponse));
        }
        switch (aState.updateContentState)
        {
            case NONE:
                // NONE still queues the incremental migration step, with no database download
                // before it.
                addToQueue(new TaskDefinition(dbIncrMigration, aState.updatesResponse));
                break;
            case FULL:
            {
                /*
                 * isNewDbNeedDownload is checking if database for content id was already downloaded, if there is expired
                 *  database or there is no installed database.
                 */
                DMPDatabaseHelper helperForContentId = DMPDatabaseHelper.getInstanceForContentId(
                    aState.updatesResponse.contentId);
                if (helperForContentId.isNewDbNeedDownload(aState.updatesResponse.version))
                {
                    int type;
                    // The new operating mode picks the database flavor: ordinal 1 gives lite, 0
                    // depends on the install options resource, and anything else gives full.
                    switch (DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()))
                    {
                        case 1:
                        {
                            type = DMPUpdateQueue.liteDB;
                            break;
                        }
                        case 0:
                        {
                            String[] installOptions = DMPApplication.getInstance().getResources()
                                .getStringArray(R.array.install_options);
                            // the lite database is used when a minimal install is offered
                            type = DMPUpdateQueue.fullDB;
                            // Any entry equal to "minimal" switches to lite. For example, {"full",
                            // "minimal"} gives liteDB, while {"full"} keeps fullDB.
                            for (String installOption : installOptions)
                            {
                                if (installOption.equals("minimal"))
                                {
                                    type = DMPUpdateQueue.liteDB;
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                        {
                            // other modes download the full database
                            type = DMPUpdateQueue.fullDB;
                            break;
                        }
                    }
                    addToQueue(new TaskDefinition(type, aState.updatesResponse));
                }
                // download the changes database if it isn't present yet
                boolean supportsChanges =
                    DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_changes_database);
                // Both the resource flag and a missing topic_changes.db in this content id's
                // database folder are required, so an existing file skips the download.
                if (supportsChanges && !new File(
                    storageHelper.getDatabaseFolderForContentId(aState.updatesResponse.contentId),
                    "topic_changes.db").exists())
                {
                    addToQueue(new TaskDefinition(changesDbDownload, aState.updatesResponse));
                }
                break;
            }
            case INCREMENTAL:
            {
                addToQueue(new TaskDefinition(dbIncrDownload, aState.updatesResponse));
                addToQueue(new TaskDefinition(dbIncrMigration, aState.updatesResponse));
                break;
            }
        }
        // always check for missed assets
        addToQueue(new TaskDefinition(missedAssetDownload, aState.updatesResponse));
        boolean supportsChanges =
            DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_changes_database);
        // Unlike changesDbDownload, this update step is queued for every content state whenever
        // the flag is set.
        if (supportsChanges)
        {
            addToQueue(new TaskDefinition(changesDBUpdate, aState.updatesResponse));
        }
        // always do asset cleanup
        addToQueue(new TaskDefinition(assetCleanup, aState.updatesResponse));
    }

    /**
     * Removes the first queued initialDownloadDone entry, whatever its content id, and appends a
     * fresh one. The marker therefore moves to the end of the queue and runs after every task
     * queued before this call. Without the removal, addToQueue would drop the new entry as a
     * duplicate when the content id matches.
     */
    public synchronized void addInitialDownloadDoneTask(DMPUpdateState dmpUpdateState)
    {
        FMSLog.i("DMPUpdateQueue::addInitialDownloadDoneTask()");
        
        Optional<DMPUpdateQueue.TaskDefinition> taskDefinition = queue.stream()
            .filter(t -> t.type == initialDownloadDone)
            .findFirst();
        if (taskDefinition.isPresent()) 
        {
            queue.remove(taskDefinition.get());
        }
        
        
        addToQueue(new TaskDefinition(initialDownloadDone, dmpUpdateState.updatesResponse));
    }

    /**
     * Rejects a definition whose type and content id both equal those of an existing entry, even
     * if that entry already finished. A type therefore runs at most once per content id until the
     * queue is cleared.
     */
    private synchronized void addToQueue(TaskDefinition taskDefinition)
    {
        FMSLog.i("DMPUpdateQueue::addToQueue(" + taskDefinition.getDescription() + ", "
                 + taskDefinition.updatesResponse.contentId + ")");

        for (TaskDefinition queueTask: queue)
        {
            if (queueTask.type == taskDefinition.type && queueTask.updatesResponse.contentId.equals(taskDefinition.updatesResponse.contentId))
            {
                FMSLog.i("  ignoring duplicate task");
                return;
            }
        }


        queue.add(taskDefinition);
    }


    /**
     * Walks the queue from the front on each call. The first entry without a task is created and
     * started, and the method returns. A task in state 1 is still running, so the method also
     * returns. State 2 counts as an error, and any other state is passed over as done. Only when
     * the loop completes does the update end: [zip done, migration error] leads to
     * updateFinishedWithError, and an empty queue goes straight to updateFinished.
     */
    public synchronized void startNextStep()
    {
        FMSLog.i("DMPUpdateQueue::startNextStep()");
        int errorCount = 0;
        for (TaskDefinition taskDefinition : queue)
        {
            if (taskDefinition.task == null)
            {
                try
                {
                    taskDefinition.task = taskDefinition.getTaskInstance(this);
                    taskDefinition.task.start();
                    
                }
                catch (android.app.BackgroundServiceStartNotAllowedException e)
                {
                    FMSLog.e("Trying to startNextStep while in background.", e);
                    // Leaving task null lets a later startNextStep retry this same entry.
                    taskDefinition.task = null;
                    
                }
                // task started, don't look ahead
                return;
            }
            // task is in progress, don't look ahead
            if (taskDefinition.task.getState() == 1)
            {
                return;
            }
            
            // count all errors, this will tell us if any of the tasks failed
            if (taskDefinition.task.getState() == 2)
            {
                errorCount += 1;
                
            }
            taskDefinition.task.getState();
        }
        // finish with error if any task failed
        if (errorCount == 0) {
            updateFinished();
        } else {
            updateFinishedWithError();
        }
    }


    /**
     * When there is an error just stop all tasks and cleanup. 
     * No further work will be done after error happens.
     */
    public void updateFinishedWithError() {
        FMSLog.i("DMPUpdateQueue::updateFinishedWithError()");
        // The queue is emptied before the listener is told, so the listener sees no remaining
        // entries.
        stopAllUpdates();

        if(listener != null)
        {
            FMSLog.i("  calling onFinished");
            listener.onFinished();
        }
    }

    /**
     * Success path: marks the data update done, copies newOperatingMode into currentOperatingMode,
     * may show a completion alert, then clears the queue and notifies the listener.
     */
    public void updateFinished()
    {
        FMSLog.i("DMPUpdateQueue::updateFinished()");
        if (!updateDataDone.get())
        {
            updateDataDone.set(true);
        }

        int operatingMode = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());
        currentOperatingMode.set(operatingMode);

        if (alertOnNextUpdateCompletion.get())
        {
            final FMSActivity activity = FMSActivity.foregroundActivity();
            // The alert flag is cleared only when an alert is actually shown. With no foreground
            // activity, or in mode 1, it stays set for a later completion.
            if (activity != null && operatingMode != 1)
            {
                alertOnNextUpdateCompletion.set(false);
                // The alert is built on the activity's UI thread. Mode 3 picks the full-install
                // strings, and any other mode picks the partial-install strings.
                activity.runOnUiThread(() -> {
                    int alertTitle;
                    int alertMessage;

                    if (operatingMode == 3)
                    {
                        alertTitle = R.string.alert_full_install_complete_title;
                        alertMessage = R.string.alert_full_install_complete_message;
                    }
                    else
                    {
                        alertTitle = R.string.alert_partial_install_complete_title;
                        alertMessage = R.string.alert_partial_install_complete_message;
                    }

                    FMSAlertController alertController = new FMSAlertController(activity, alertTitle, alertMessage,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    alertController.addAction(new FMSAlertAction(R.string.fms_ok,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                    alertController.show();
                });
            }
        }

        stopAllUpdates();

        if(listener != null)
        {
            FMSLog.i("  calling onFinished");
            listener.onFinished();
        }
    }

    /**
     * Logs each entry's description with its task state, or notes that it was never started.
     */
    public synchronized void logQueueState()
    {
        for (TaskDefinition taskDefinition: queue)
        {
            if(taskDefinition.task == null)
            {
                FMSLog.i(taskDefinition.getDescription() + ": was not started");
                continue;
            }
            FMSLog.i(taskDefinition.getDescription() + ": " + taskDefinition.task.getStateDescription());
        }
    }

    public synchronized void stopAllUpdates()
    {
        // Logged before clearing, since the entries and their states are gone afterwards.
        logQueueState();

        FMSLog.i("DMPUpdateQueue::stopAllUpdates()");
        clearQueue();
    }

    @Override
    public void onTaskFinished(DMPUpdateTask task)
    {
        logQueueState();
        // Runs startNextStep later through the application's runnable queue rather than inside
        // this task's callback; the next pending entry starts from there.
        DMPApplication.getInstance().queueRunnable(() -> {
            startNextStep();
        });
    }

    @Override
    public void onTaskFinishedWithError(DMPUpdateTask task) 
    {
        // One failed task ends the whole update, and the remaining entries are never started
        // because the queue is cleared.
        updateFinishedWithError();
    }

    @Override public void onTaskStarted(DMPUpdateTask task)
    {
        
    }

    /**
     * Inner class, so it uses the enclosing queue's application. It pairs a type code with the
     * response it works on and, once started, holds the created task.
     */
    public class TaskDefinition
    {
        /**
         * Null until startNextStep creates the task; startNextStep reads null as not yet started.
         */
        DMPUpdateTask task;
        int type;
        DMPUpdatesResponse updatesResponse;


        public TaskDefinition(int type, DMPUpdatesResponse updatesResponse)
        {
            this.type = type;
            this.updatesResponse = updatesResponse;
        }


        /**
         * Creates the task that matches type and stores it in task as well as returning it. The
         * queue argument is the listener that receives the task's callbacks.
         */
        public DMPUpdateTask getTaskInstance(DMPUpdateQueue queue)
        {
            switch (this.type)
            {
                case fullDB:
                case liteDB:
                {
                    String dbType = type == liteDB ? "lite" : "full";
                    task = new DMPDatabaseUpdateTask(application, queue, updatesResponse, dbType, false);
                    break;
                }
                case dbIncrMigration:
                    task = new DMPIncrementalMigrationTask(application, queue, updatesResponse);
                    break;
                case dbIncrDownload:
                {
                    // Lite or full is decided from newOperatingMode when the task is created, not
                    // when it was queued. The final true is the only difference from the
                    // fullDB/liteDB construction.
                    String dbType = DMPOperatingMode.operatingModeWithOrdinal(queue.newOperatingMode.get()) == 1 ? "lite" : "full";
                    task = new DMPDatabaseUpdateTask(application, queue, updatesResponse, dbType, true);
                    break;
                } 
                case assetZipDownload:
                    task = new DMPAssetZipDownloadTask(application, queue, updatesResponse);
                    break;
                case missedAssetDownload:
                    task = new DMPAssetUpdateTask(application, queue, updatesResponse);
                    break;
                case changesDbDownload:
                    // Both changes types share DMPChangesUpdateTask and differ only in the boolean
                    // argument.
                    task = new DMPChangesUpdateTask(application, queue, updatesResponse, true);
                    break;
                case changesDBUpdate:
                    task = new DMPChangesUpdateTask(application, queue, updatesResponse, false);
                    break;
                case assetCleanup:
                    task = new DMPAssetCleanupTask(application, queue, updatesResponse);
                    break;
                case initialDownloadDone:
                    task = new DMPInitialDownloadDoneTask(application, queue, updatesResponse);
                    break;
                default:
                    task = null;
                    break;

            }

            return task;
        }


        /**
         * Readable label used in the queue's log lines; an unknown code yields the fallback text.
         */
        public String getDescription()
        {
            switch (type)
            {

                case liteDB:
                    return "Lite DB download";
                case fullDB:
                    return "Full DB download";
                case dbIncrDownload:
                    return "Incremental DB download";
                case dbIncrMigration:
                    return "Incremental DB migration";
                case assetZipDownload:
                    return "DMPAsset Zip download";
                case missedAssetDownload:
                    return "Missed assets download";
                case changesDbDownload:
                    return "Changes DB download";
                case changesDBUpdate:
                    return "Changes DB update";
                case assetCleanup:
                    return "Asset cleanup";
                case initialDownloadDone:
                    return "Initial download done";

            }
            return "Not implemented value";
        }
    }


    public void setListener(QueueListener listener)
    {
        this.listener = listener;
    }


    public interface QueueListener {
        void onFinished();
    }
}
