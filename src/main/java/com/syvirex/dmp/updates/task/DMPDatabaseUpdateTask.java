/*
 * Downloads a content database for one content id through the shared download manager and reports
 * the outcome through notifications, telemetry and the task lifecycle inherited from
 * DMPUpdateTask. start picks one of two paths from the incremental flag: an incremental file, or a
 * full replacement of the database. Each path checks free space first, then queues a single
 * download whose callback object finishes the task on completion or marks it failed on an
 * exception. The full path swaps the live database and updates the shared last-update and
 * force-full preferences. The incremental path only leaves a file named "incremental" in the
 * content's database folder, which DMPIncrementalMigrationTask later reads.
 */
package com.syvirex.dmp.updates.task;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.updates.UpdateEvents.UpdateDBDownloadComplete;
import com.syvirex.dmp.updates.UpdateEvents.UpdateDBDownloadError;
import com.syvirex.dmp.updates.UpdateEvents.UpdateDBDownloadProgress;
import com.syvirex.dmp.updates.UpdateEvents.UpdateError;
import com.syvirex.dmp.updates.UpdateEvents.UpdateIncrementalDownloadComplete;
import com.syvirex.dmp.updates.UpdateEvents.UpdateIncrementalDownloadError;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSDownloadManager.FMSDownload;
import com.zalnolin.fmslib.FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class DMPDatabaseUpdateTask extends DMPUpdateTask {
    /**
     * Only used in getDescription; it does not affect which download runs.
     */
    String databaseMode;
    /**
     * Chooses the path taken in start: true downloads the incremental file, false downloads a full
     * replacement database.
     */
    boolean incremental;

    public DMPDatabaseUpdateTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse, String databaseMode, boolean incremental) {
        super(application, listener, updatesResponse);
        this.databaseMode = databaseMode;
        this.incremental = incremental;
    }

    @Override
    public void start() {
        // Moves the task to Progress and tells the listener before any download is queued, so the
        // listener sees the start before any outcome, including the immediate insufficient-storage
        // failure.
        super.start();
        if (incremental) {
            startIncrementalDBDownload();
        } else {
            startFullDBDownload();
        }
    }

    private void startIncrementalDBDownload() {
        FMSLog.i("DMPDatabaseUpdateTask.startIncrementalDBDownload(" + updatesResponse.location + ", " + updatesResponse.size + " bytes)");
        // Space is checked against the size the server reported. If it falls short, nothing is
        // queued and the task fails at once, with an InsufficientStorageException carried in the
        // error event.
        if (storageHelper.isSpaceAvailable(updatesResponse.size)) {
            // push the downloaded database to a file with the version
            File destDatabase = new File(storageHelper.getDatabaseFolderForContentId(contentId), updatesResponse.version);
            // Downloading to the versioned name keeps an existing "incremental" file untouched
            // until the download has completed.
            Uri source = Uri.parse(updatesResponse.location);
            Uri destination = Uri.fromFile(destDatabase);
            FMSDownload incrementalDownloadDB = new FMSDownload(source, destination, 2, null, new FMSDownloadManagerSimpleCallbackHandler() {
                // Percentage last written to the log, held per callback object and used as the
                // base for the next ten-point step.
                double progressPercent = 0;

                @Override
                public void completionHandler() {
                    String destChecksum = null;
                    String sourceChecksum = "";
                    boolean isBadDownload = false;
                    if (destChecksum != null) {
                        isBadDownload = true;
                        try {
                            sourceChecksum = FMSUtils.fmsMD5Sum(new FileInputStream(destDatabase));
                            isBadDownload = !sourceChecksum.equalsIgnoreCase(destChecksum);
                        } catch (Exception ignore) {
                        }
                    }
                    if (!isBadDownload) {
                        FMSLog.i("completionHandler: incremental download complete for contentId " + contentId);
                        // These steps free the name "incremental" before the new file takes it.
                        // The old file first moves to a unique "delete" name stamped with the
                        // current milliseconds, then the download is renamed into place, and only
                        // then is the old copy removed. With no old file, the first rename and the
                        // delete just return false.
                        File folder = storageHelper.getDatabaseFolderForContentId(contentId);
                        File toDelete = new File(folder, "incremental");
                        File delete = new File(folder, "delete" + Calendar.getInstance().getTimeInMillis());
                        toDelete.renameTo(delete);
                        destDatabase.renameTo(new File(folder, "incremental"));
                        delete.delete();
                        // Posting through the shared Handler delivers the event on that Handler's
                        // thread rather than the download callback's. The event points at the
                        // final "incremental" path, not at the versioned download file.
                        handler.post(() -> {
                            UpdateIncrementalDownloadComplete event = new UpdateIncrementalDownloadComplete();
                            event.outputFile = new File(folder, "incremental");
                            notificationCenter.postNotification(event);
                        });

                    } else {
                        FMSLog.v("Incremental database download failed checksum. We were given " + destChecksum + " but calculated " + sourceChecksum);
                        notificationCenter.postNotification(new UpdateIncrementalDownloadError());

                    }

                    // Reached after either branch of the completion callback, so the task ends in
                    // Done even when the download was rejected. Once the download is queued,
                    // exceptionHandler is the only route to Error.
                    DMPDatabaseUpdateTask.this.finish();
                }

                @Override
                public void downloadedHandler() {

                }

                @Override
                public void progressHandler(long downloaded, long total) {
                    // A total of -1 marks an unknown length, so the server-reported size is used
                    // as the denominator instead.
                    if (total == -1)
                        total = updatesResponse.size;
                    double total_percent = downloaded * 100.0 / total;
                    // Logs in steps of at least ten points. For example, with total 1000,
                    // progressPercent 0 and 105 bytes downloaded, the percent is 10.5, which
                    // reaches 0 + 10. The log then shows "11%" (10.5 + .5 truncated), and the next
                    // log needs at least 20.5.
                    if (total_percent >= (progressPercent + 10)) {
                        progressPercent = total_percent;
                        FMSLog.i("progressHandler: " + ((int) (progressPercent + .5)) + "%");
                    }
                }

                @Override
                public void exceptionHandler(Exception e) {
                    FMSLog.e("DMPDatabaseUpdateTask: download exception", e);
                    // This tag marks the failure as coming from the incremental path; the full
                    // path uses a different one.
                    telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_increment_download", e);
                    FMSNotificationCenter.getInstance().postNotification(new UpdateError(e));
                    DMPDatabaseUpdateTask.this.error();
                }
            });
            Set<FMSDownload> downloads = new HashSet<>();
            downloads.add(incrementalDownloadDB);
            // The manager takes a set, so the single download is wrapped in one.
            FMSDownloadManager.sharedDownloadManager().addDownloads(downloads);
        } else {
            UpdateIncrementalDownloadError updateError = new UpdateIncrementalDownloadError();
            updateError.exception = new InsufficientStorageException(updatesResponse.size);
            notificationCenter.postNotification(updateError);

            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    private void startFullDBDownload() {
        FMSLog.i("DMPDatabaseUpdateTask.startFullDBDownload(" + updatesResponse.location + ", " + updatesResponse.size + " bytes)");
        // The same space check as the incremental path, but a shortfall is reported with
        // UpdateDBDownloadError instead.
        if (storageHelper.isSpaceAvailable(updatesResponse.size)) {
            // push the downloaded database to a file with the version
            File destDatabase = new File(storageHelper.getDatabaseFolderForContentId(contentId), updatesResponse.version);
            Uri source = Uri.parse(updatesResponse.location);
            Uri destination = Uri.fromFile(destDatabase);
            FMSDownload newDB = new FMSDownload(source, destination, 2, null, new FMSDownloadManagerSimpleCallbackHandler() {
                double progressPercent = 0;

                @Override
                public void completionHandler() {
                    String destChecksum = null;
                    boolean isBadDownload = false;
                    if (destChecksum != null) {
                        try {
                            isBadDownload = !FMSUtils.fmsMD5Sum(new FileInputStream(destDatabase)).equalsIgnoreCase(destChecksum);
                        } catch (Exception ignore) {
                            isBadDownload = true;
                        }
                    }
                    if (!isBadDownload) {
                        lastUpdateDateLong.set(Calendar.getInstance().getTimeInMillis());

                        forceFullDownloadNextUpdate.set(false);
                        // The version is read after replaceDatabaseWithFile, so the telemetry and
                        // the log report the database that was just installed.
                        dbHelper.replaceDatabaseWithFile(destDatabase);
                        String versionDb = dbHelper.getVersionDb();
                        telemetry.addTelemetryEntry("dm-content-updated", "current-version", versionDb);
                        FMSLog.i("completionHandler: full download complete for contentId " + contentId + ". current version is " + versionDb);
                        handler.post(() -> {
                            UpdateDBDownloadComplete updateDBDownloadComplete = new UpdateDBDownloadComplete();
                            // Unlike the incremental path, this event carries the versioned
                            // download file itself.
                            updateDBDownloadComplete.outputFile = destDatabase;
                            notificationCenter.postNotification(updateDBDownloadComplete);
                        });

                    }
                    DMPDatabaseUpdateTask.this.finish();
                }

                @Override
                public void downloadedHandler() {

                }

                @Override
                public void progressHandler(long downloaded, long total) {
                    if (total == -1)
                        total = updatesResponse.size;
                    double total_percent = downloaded * 100.0 / total;
                    if (total_percent >= (progressPercent + 10)) {
                        progressPercent = total_percent;
                        FMSLog.i("progressHandler: " + ((int) (progressPercent + .5)) + "%");
                    }

                    UpdateDBDownloadProgress updateDBDownloadProgress = new UpdateDBDownloadProgress();
                    // Unlike the logging above, a progress event is posted on every callback, not
                    // only at ten-point steps. The initial-install part count is passed as both of
                    // the last two arguments.
                    updateDBDownloadProgress.downloadProgressEvent = new DownloadProgressEvent(downloaded, total, DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload(), DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload());
                    notificationCenter.postNotification(updateDBDownloadProgress);
                }

                @Override
                public void exceptionHandler(Exception e) {
                    FMSLog.e("DMPDatabaseUpdateTask: download exception", e);
                    telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_db_download", e);
                    FMSNotificationCenter.getInstance().postNotification(new UpdateError(e));
                    DMPDatabaseUpdateTask.this.error();
                }
            });
            Set<FMSDownload> downloads = new HashSet<>();
            downloads.add(newDB);
            FMSDownloadManager.sharedDownloadManager().addDownloads(downloads);
        } else {
            UpdateDBDownloadError updateError = new UpdateDBDownloadError();
            updateError.exception = new InsufficientStorageException(updatesResponse.size);
            notificationCenter.postNotification(updateError);

            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    @Override
    public String getDescription() {
        return "DMPDatabaseUpdateTask (mode = " + databaseMode + ", incremental = " + incremental + ")";
    }
}
