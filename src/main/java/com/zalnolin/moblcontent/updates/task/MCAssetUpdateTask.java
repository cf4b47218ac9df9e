/*
 * Update task whose start depends on a fixed state. States 0 and 1 hand a runnable holding this
 * task to a new background thread, an FMSThread or a plain Thread. Every other state completes the
 * initial download at once: it marks update data done, syncs the current operating mode with the
 * new one, posts an initial-download-complete event and finishes synchronously.
 */
package com.zalnolin.moblcontent.updates.task;

import androidx.room.RoomOpenHelper;

import com.amplitude.api.DeviceInfo;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateInitialDownloadComplete;
import com.zalnolin.moblcontent.updates.MCUpdateQueue;

import io.sentry.Sentry$$ExternalSyntheticLambda2;
import io.sentry.util.LogUtils;

public final class MCAssetUpdateTask extends MCUpdateTask {
    /**
     * Only 0 and 1 are distinct; any other value takes the default branch.
     */
    public final int state;

    public MCAssetUpdateTask(final int state, MCUpdatesResponse updatesResponse, MCUpdateQueue updateQueue) {
        super(updateQueue, updatesResponse);
        this.state = state;
    }

    @Override public final void start() {
        switch (state) {
            case 0: {
                super.start();
                new FMSThread(new Sentry$$ExternalSyntheticLambda2(this, 9)).start();
                return;
            }
            case 1: {
                super.start();
                new Thread(new Sentry$$ExternalSyntheticLambda2(this, 8)).start();
                return;
            }
            default: {
                super.start();
                final DeviceInfo updateDataDone = this.updateDataDone;
                if(!updateDataDone.get()) updateDataDone.set(true);
                // Both modes are mapped through operatingModeWithOrdinal before comparing. The
                // current mode is overwritten with the mapped value only when they differ.
                final int shouldUpdateNow = LogUtils.operatingModeWithOrdinal(newOperatingMode.get());
                final RoomOpenHelper updateNow = currentOperatingMode;
                if(LogUtils.operatingModeWithOrdinal(updateNow.get()) != shouldUpdateNow) updateNow.set(shouldUpdateNow);
                notificationCenter.postNotification(new MCUpdateEvents$UpdateInitialDownloadComplete());
                finish();
                return;
            }
        }
    }
}
