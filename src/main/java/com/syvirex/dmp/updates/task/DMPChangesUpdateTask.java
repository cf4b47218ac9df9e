/*
 * Brings the topic changes data for the current content id up to date in one of two ways, chosen
 * when the task is built. For an initial download, it fetches a full changes database file through
 * the shared download manager, swaps it in as topic_changes.db, and merges away the old changes
 * database in finish. Otherwise it asks the web service for changes and applies the response to
 * the DMPChangesDatabase for that content id. On this second path, finish also notifies listeners
 * through changesNotifier, but only when updateDataDone is set.
 */
package com.syvirex.dmp.updates.task;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPChangesResponseListener;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.request.DMPChangesRequest;
import com.syvirex.dmp.net.response.DMPChangesResponse;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class DMPChangesUpdateTask extends DMPUpdateTask {

    /**
     * Chooses the path taken in start and the extra work done in finish.
     */
    boolean initialDownload;

    public DMPChangesUpdateTask(DMPApplication application, TaskListener listener,
                                DMPUpdatesResponse updatesResponse, boolean initialDownload) {
        super(application, listener, updatesResponse);
        this.initialDownload = initialDownload;
    }

    @Override
    public void start() {
        super.start();
        if (initialDownload) {
            startDownloadChangesService(updatesResponse);
        } else {
            updateChanges();
        }
    }

    @Override
    public void finish() {
        // Both extra steps run before super.finish(), so merging or notifying is done before the
        // task is reported finished.
        if (initialDownload) {
            dbHelper.mergeAndRemoveOldChangesDatabase();
        }
        if (!initialDownload && updateDataDone.get()) {
            changesNotifier.notifyChanges(DMPApplication.getInstance());
        }
        super.finish();
    }

    private void startDownloadChangesService(DMPUpdatesResponse updatesResponse) {
        long changesSize = updatesResponse.changes.size;
        // Space is checked against the changes file size alone. If it is short, a DB download
        // error carrying an InsufficientStorageException is posted and the task ends through
        // error().
        if (storageHelper.isSpaceAvailable(changesSize)) {
            File workingDirectory = storageHelper.getDatabaseFolderForContentId(contentId);
            // Downloads to a temporary file named after the version, beside the live database, so
            // the current topic_changes.db stays in place until the swap.
            File outputFile = new File(workingDirectory, updatesResponse.version + "-changes");
            Uri urlLocation = Uri.parse(updatesResponse.changes.location);
            Uri fileLocation = Uri.fromFile(outputFile);

            FMSDownloadManager.FMSDownload download = new FMSDownloadManager.FMSDownload(urlLocation, fileLocation, 2, null, new FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler() {
                double progressPercent = 0;

                // No progress events are posted for this download.
                public void progressHandler(long progress, long total) {
                }

                public void downloadedHandler() {

                }

                public void completionHandler() {
                    // Checking download
                    String expectedChecksum = null;
                    boolean checksumFailure = false;
                    String sentChecksum = "";
                    if (expectedChecksum != null) {
                        checksumFailure = true;
                        try {
                            sentChecksum = FMSUtils.fmsMD5Sum(new FileInputStream(outputFile));
                            if (sentChecksum.equalsIgnoreCase(expectedChecksum)) {
                                // Good.
                                checksumFailure = false;
                            } else {
                                // No good.
                                checksumFailure = true;
                            }
                        } catch (Exception e) {
                            checksumFailure = true;
                        }
                    }

                    if (!checksumFailure) {
                        //rename
                        File contentDirectory = storageHelper.getDatabaseFolderForContentId(contentId);
                        // The live database is first moved to a timestamped delete name so the new
                        // file can take its name, and only after the rename is the old copy
                        // deleted.
                        File changesFile = new File(contentDirectory, "topic_changes.db");
                        File deleteFile = new File(contentDirectory, "delete" + Calendar.getInstance().getTimeInMillis());
                        changesFile.renameTo(deleteFile);
                        outputFile.renameTo(new File(contentDirectory, "topic_changes.db"));
                        deleteFile.delete();

                        // The completion event, carrying the downloaded file, is posted through
                        // handler instead of directly.
                        handler.post(() -> {
                            UpdateEvents.UpdateChangesDownloadComplete updateChangesDownloadComplete = new UpdateEvents.UpdateChangesDownloadComplete();
                            updateChangesDownloadComplete.outputFile = outputFile;
                            notificationCenter.postNotification(updateChangesDownloadComplete);
                        });

                    } else {
                        // Handle checksum error
                        FMSLog.v("Changes database download failed checksum. We were given " + expectedChecksum + " but calculated " + sentChecksum);
                        notificationCenter.postNotification(new UpdateEvents.UpdateChangesDownloadError());
                    }

                    // finish runs after both branches of the check, so this path ends the task
                    // through finish and not through error().
                    DMPChangesUpdateTask.this.finish();
                }

                // A transfer failure posts an UpdateError on the shared notification center and
                // ends the task through error() without calling finish.
                public void exceptionHandler(Exception e) {
                    telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_db_download", e);
                    FMSNotificationCenter.getInstance().postNotification(new UpdateEvents.UpdateError(e));
                    error();
                }
            });
            Set<FMSDownloadManager.FMSDownload> downloadSet = new HashSet<>();

            downloadSet.add(download);
            FMSDownloadManager.sharedDownloadManager().addDownloads(downloadSet);

        } else {
            UpdateEvents.UpdateError error;
            error = new UpdateEvents.UpdateDBDownloadError();
            error.exception = new InsufficientStorageException(updatesResponse.size);
            notificationCenter.postNotification(error);
            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    /**
     * Builds the request for the content id. On success the response is applied to that content's
     * changes database before finish; on failure a generic UpdateError is posted and error() is
     * called.
     */
    public void updateChanges() {
        FMSWebserviceCommonRequestPayload wsRequest = new FMSWebserviceCommonRequestPayload(new DMPEnvironment(contentId));
        wsRequest.request = new DMPChangesRequest(contentId);

        DMPProtocol.sendChangesRequest(wsRequest, new DMPChangesResponseListener() {
            @Override
            public void changesWasSuccessful(DMPChangesResponse response) {
                DMPChangesDatabase.getInstanceForContentId(contentId).update(response);
                finish();
            }

            @Override
            public void changesDidFail(String errorMessage) {
                notificationCenter.postNotification(new UpdateEvents.UpdateError());
                error();
            }
        });
    }

    @Override
    public String getDescription() {
        return "DMPChangesUpdateTask";
    }
}
