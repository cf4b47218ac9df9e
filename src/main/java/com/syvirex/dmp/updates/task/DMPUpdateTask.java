/*
 * Base class for update steps: it gathers the shared helpers and preferences for the response's
 * content id and tracks a small lifecycle. A task begins in Waiting; start moves it to Progress,
 * and finish or error move it to Done or Error, each time telling the TaskListener. Subclasses
 * call super.start first and end by calling finish or error, and they post events through the
 * static handler.
 */
package com.syvirex.dmp.updates.task;

import android.os.Handler;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.notification.DMPChangesNotifier;
import com.zalnolin.fmslib.FMSNotificationCenter;

public abstract class DMPUpdateTask {
    public static final int Waiting = 0;
    public static final int Progress = 1;
    public static final int Error = 2;
    public static final int Done = 3;
    /**
     * Shared by all tasks and null until initHandler runs. Subclasses post completion events
     * through it, so initHandler must be called before such a task completes.
     */
    static Handler handler;
    int state;
    TaskListener listener;
    DMPUpdatesResponse updatesResponse;
    /**
     * Starts at Android's background thread priority; setPriority replaces it.
     */
    int treadPriority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
    String contentId;
    DMPStorageHelper storageHelper;
    DMPDatabaseHelper dbHelper;
    DMPTelemetry telemetry;
    DMPChangesNotifier changesNotifier;
    DMPLongPreference lastUpdateDateLong;
    DMPIntPreference localAssetCategories;
    DMPBooleanPreference forceFullDownloadNextUpdate;
    DMPBooleanPreference updateDataDone;
    DMPIntPreference currentOperatingMode;
    DMPIntPreference newOperatingMode;
    FMSNotificationCenter notificationCenter;
    DMPApplication application;


    /**
     * The no-argument Handler binds to the Looper of the calling thread, so this must run on a
     * thread that has a Looper, and posted work then runs on that thread.
     */
    public static void initHandler() {
        handler = new Handler();
    }

    public DMPUpdateTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse) {
        // updatesResponse is dereferenced first, so a null response fails here. contentId then
        // selects the per-content database helper, change notifier and migration instance.
        this.contentId = updatesResponse.contentId;
        this.storageHelper = DMPStorageHelper.getInstance();
        this.dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        this.telemetry = DMPTelemetry.getInstance();
        this.changesNotifier = DMPChangesNotifier.getInstanceForContentId(contentId);
        this.lastUpdateDateLong = DMPDataModule.getInstance().provideLastUpdateDatePreferences();
        this.localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();
        this.forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        this.updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
        this.currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
        this.newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
        this.notificationCenter = FMSNotificationCenter.getInstance();

        this.application = application;

        this.state = DMPUpdateTask.Waiting;
        this.listener = listener;
        this.updatesResponse = updatesResponse;
    }

    public void start() {
        setState(Progress);
        listener.onTaskStarted(this);
    }

    public void error() {
        setState(Error);
        listener.onTaskFinishedWithError(this);
    }

    public void finish() {
        setState(Done);
        listener.onTaskFinished(this);
    }

    /**
     * The TaskState annotation tags the value as one of the four state constants; nothing here
     * enforces it.
     */
    private void setState(@TaskState int state) {
        this.state = state;
    }

    public abstract String getDescription();


    public int getState() {
        return state;
    }

    public String getStateDescription() {
        // Any value other than the four constants maps to "Unknown".
        switch (state) {
            case Waiting:
                return "Waiting";
            case Progress:
                return "Progress";
            case Error:
                return "Error";
            case Done:
                return "Done";
        }
        return "Unknown";
    }

    public void setPriority(int treadPriority) {
        this.treadPriority = treadPriority;
    }

    /**
     * An annotation with no members, used only to tag setState's parameter.
     */
    public @interface TaskState {
    }

    /**
     * start calls onTaskStarted, finish calls onTaskFinished and error calls
     * onTaskFinishedWithError, each passing the task itself.
     */
    public interface TaskListener {
        void onTaskStarted(DMPUpdateTask task);

        void onTaskFinished(DMPUpdateTask task);

        void onTaskFinishedWithError(DMPUpdateTask task);
    }
}
