/*
 * Update task that refreshes the changes database of one content id. With initialDownload set,
 * start checks that there is free space for the changes file and queues a single download of it on
 * the shared download manager. The kind 0 DMPChangesUpdateTask$1 callback then verifies the file,
 * installs it and calls finish or error. Without initialDownload, start instead sends a changes
 * request through MCProtocol, with a FeedbackApi callback that holds this task. finish runs a
 * post-step chosen by the same flag before the base finish.
 */
package com.zalnolin.moblcontent.updates.task;

import android.net.Uri;

import androidx.emoji2.text.MetadataRepo;

import com.zalnolin.fmslib.FMSDownloadManager$FMSDownload;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.net.request.MCChangesRequest;
import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDBDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateError;
import com.zalnolin.moblcontent.updates.MCUpdateQueue;
import com.zalnolin.moblcontent.updates.model.MCEnvironment;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.zalnolin.moblcontent.utils.network.InsufficientStorageException;

import io.sentry.FeedbackApi;
import io.sentry.hints.SessionStartHint;

import java.io.File;
import java.util.HashSet;

public final class DMPChangesUpdateTask extends MCUpdateTask {
    /**
     * Fixed at construction; it picks both the download path in start and the post-step in finish.
     */
    public final boolean initialDownload;

    public DMPChangesUpdateTask(
        MCUpdateQueue updateQueue,
        MCUpdatesResponse updatesResponse,
        boolean initialDownload
    ) { super(updateQueue, updatesResponse); this.initialDownload = initialDownload; }

    @Override public final void finish() {
        final boolean initialDownload = this.initialDownload;
        // After an initial download, dbHelper merges in the new changes database and removes the
        // old one. Otherwise listeners are notified only when updateDataDone is set. Both steps
        // run before super.finish.
        if (initialDownload) dbHelper.mergeAndRemoveOldChangesDatabase();
        if (!initialDownload && updateDataDone.get()) changesNotifier.notifyChanges(MCApplication.getInstance());
        super.finish();
    }

    @Override public final void start() {
        super.start();
        final boolean initialDownload = this.initialDownload;
        final String contentId = this.contentId;
        // Any exception while preparing or queueing the download is logged and ends the task
        // through error().
        if (initialDownload) try {
            final MCUpdatesResponse updatesResponse = this.updatesResponse;
            final MCStorageHelper storageHelper = this.storageHelper;
            // Space is checked against the changes file's size, while the exception carries the
            // overall response size.
            if (!MCStorageHelper.isSpaceAvailable(updatesResponse.changes.size)) {
                final MCUpdateEvents$UpdateError error = new MCUpdateEvents$UpdateDBDownloadError();
                error.exception = new InsufficientStorageException(updatesResponse.size);
                notificationCenter.postNotification(error);
                // Posts the error and records telemetry, then error() and return, so no download
                // is queued.
                SessionStartHint.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
                error();
                return;
            }
            // For version 42 the file is "42-changes". It sits in the same folder as
            // topic_changes.db, so the callback's rename stays inside one folder.
            final File file = new File(
                storageHelper.getDatabaseFolderForContentId(contentId),
                updatesResponse.version + "-changes");
            final String checksum = updatesResponse.changes.checksum;
            // The completion handler verifies the checksum and swaps the downloaded file in as the changes database.
            final FMSDownloadManager$FMSDownload download = new FMSDownloadManager$FMSDownload(
                Uri.parse(updatesResponse.changes.location), Uri.fromFile(file), 2,
                new DMPChangesUpdateTask$1(this, checksum, file, 0));
            final HashSet<FMSDownloadManager$FMSDownload> downloads = new HashSet<>();
            downloads.add(download);
            MetadataRepo.sharedDownloadManager().addDownloads(downloads);
        } catch (Exception e) { FMSLog.log("Error starting changes service.", 1, e); error(); }
        else {
            // Non-initial path: the environment and request are both keyed by contentId.
            final MCEnvironment environment = new MCEnvironment(contentId);
            final FMSWebserviceCommonRequestPayload request = new FMSWebserviceCommonRequestPayload(environment);
            request.request = new MCChangesRequest(contentId);
            MCProtocol.sendChangesRequest(request, new FeedbackApi(this, 2));
        }
    }
}
