/*
 * Marks the initial data download as done, promotes the pending operating mode to the current one,
 * then posts UpdateInitialDownloadComplete and finishes immediately without any asynchronous work.
 */
package com.syvirex.dmp.updates.task;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.UpdateEvents;

public class DMPInitialDownloadDoneTask extends DMPUpdateTask {
    public DMPInitialDownloadDoneTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse) {
        super(application, listener, updatesResponse);
    }

    @Override
    public void start() {
        super.start();
        boolean updateDataWasDone = updateDataDone.get();
        if (!updateDataWasDone) {
            updateDataDone.set(true);
        }
        // copy the new operating mode to the current operating mode
        int newMode = newOperatingMode.get();
        int currentMode = currentOperatingMode.get();
        // Both stored values pass through operatingModeWithOrdinal before they are compared, and
        // the mapped new value is what gets written. The current-mode preference is therefore
        // written only when the mapped values differ.
        int newMode2 = DMPOperatingMode.operatingModeWithOrdinal(newMode);
        int currentMode2 = DMPOperatingMode.operatingModeWithOrdinal(currentMode);
        if (currentMode2 != newMode2) {
            currentOperatingMode.set(newMode2);
        }
        notificationCenter.postNotification(new UpdateEvents.UpdateInitialDownloadComplete());
        finish();
    }

    @Override
    public String getDescription() {
        return "DMPInitialDownloadDoneTask";
    }
}
