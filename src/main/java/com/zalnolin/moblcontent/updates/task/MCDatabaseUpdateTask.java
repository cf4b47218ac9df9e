/*
 * Downloads a content database for the update response's content id through the shared download
 * manager, either as an incremental file or as a full replacement. start() picks the path from the
 * incremental flag. Each path first checks free space with a 10% margin and writes the download
 * into the content's database folder under the version name. On completion it verifies the MD5
 * checksum when one is given. The incremental path renames the file to "incremental"; the full
 * path records the update time, clears the force-full flag and hands the file to the database
 * helper. Both paths end in the base task's finish() or error(), and completion events are posted
 * through the shared handler.
 */
package com.zalnolin.moblcontent.updates.task;

import android.net.Uri;

import androidx.core.view.MenuHostHelper;
import androidx.emoji2.text.MetadataRepo;

import com.zalnolin.fmslib.FMSDownloadManager$FMSDownload;
import com.zalnolin.fmslib.FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.ui.fragments.MCInitialInstallProgressFragment;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$DownloadManagerException;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDBDownloadCompleted;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDBDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDBDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateIncrementalDownloadCompleted;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateIncrementalDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateQueue;
import com.zalnolin.moblcontent.utils.network.InsufficientStorageException;
import com.google.android.gms.measurement.internal.zzkg;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashSet;

public final class MCDatabaseUpdateTask extends MCUpdateTask {

    /**
     * Fixed at construction; true takes the incremental file path, false replaces the whole
     * database.
     */
    public final boolean incremental;

    public MCDatabaseUpdateTask(MCUpdateQueue listener, MCUpdatesResponse updatesResponse, boolean incremental) {
        super(listener, updatesResponse);
        this.incremental = incremental;
    }

    @Override
    public final void start() {
        // The base start() sets state to 1 (Progress) before the space check, so an immediate
        // storage failure still moves through Progress to Error.
        super.start();

        if (incremental) {
            startIncrementalDBDownload();
        } else {
            startFullDBDownload();
        }
    }

    private void startIncrementalDBDownload() {
        FMSLog.i("MCDatabaseUpdateTask.startIncrementalDBDownload(" + updatesResponse.location + ", " + updatesResponse.size + " bytes)");

        // Adds a 10% margin, truncated to whole bytes; e.g. a size of 50,000,000 requires
        // 55,000,000 bytes free.
        final long MAX_DOWNLOAD_SIZE_WITH_BUFFER = (long)(updatesResponse.size * 1.1);

        if (storageHelper.isSpaceAvailable(MAX_DOWNLOAD_SIZE_WITH_BUFFER)) {
            //Download the new database into the content's database folder, named by version
            File file = new File(storageHelper.getDatabaseFolderForContentId(contentId), updatesResponse.version);

            final String checksum = updatesResponse.checksum;

            final File outputFile = file;

            // The callback runs whenever the download manager reports progress, failure or
            // completion; nothing after addDownloads waits for it.
            FMSDownloadManager$FMSDownload myFMSDownload = new FMSDownloadManager$FMSDownload(
                    Uri.parse(updatesResponse.location),
                    Uri.fromFile(file), 2, new FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler() {
                // Percentage at which progress was last logged; each download gets its own
                // handler, so it starts at 0.
                public double lastPrintedProgress = 0;

                @Override
                public void progressHandler(long bytesDownloaded, long totalBytesToDownload) {
                    /*
                        if totalBytesToDownload = -1, it means the total number of bytes is unknown
                     */
                    double progress;
                    // When the total is unknown, the size from the update response stands in; e.g.
                    // 3,000,000 of 12,000,000 bytes gives 25.0.
                    if (totalBytesToDownload == -1) {
                        progress = ((double) bytesDownloaded * 100) / ((double) updatesResponse.size);
                    } else {
                        progress = ((double) bytesDownloaded * 100) / ((double) totalBytesToDownload);
                    }
                    // Only logs, about every 10 points, rounded to the nearest whole percent; e.g.
                    // after logging 25.0 the next log needs 35.0 or more. This path posts no
                    // progress events.
                    if (progress >= lastPrintedProgress + 10) {
                        lastPrintedProgress = progress;
                        FMSLog.i("progressHandler: " + ((int)(progress + 0.5)) + "%");
                    }
                }

                @Override
                public void exceptionHandler(Exception exception) {
                    // A failure is logged, recorded in telemetry and posted as an UpdateError
                    // carrying the exception, and then the task is marked failed.
                    FMSLog.log("MCDatabaseUpdateTask: download exception", 1, exception);
                    telemetry.addTelemetryEntry("update_helper_subs_increment_download", exception);

                    MenuHostHelper.getInstance().postNotification(new MCUpdateEvents$UpdateError(exception));
                    error();
                }
                @Override
                public void completionHandler() {
                    // If the file is absent, the task still finishes normally, with no install and
                    // no completion event.
                    if (outputFile.exists()) {
                        if (checksum != null) {
                            // The empty default keeps the mismatch log readable when hashing
                            // throws.
                            String calculatedChecksum = "";

                            // Starts true so that any exception while hashing counts as a
                            // mismatch.
                            boolean wrongChecksum = true;

                            try {
                                FileInputStream input = new FileInputStream(outputFile);

                                try {
                                    // The comparison ignores case, so upper- and lower-case hex
                                    // digests both match.
                                    calculatedChecksum = FMSUtils.fmsMD5Sum(input);
                                    wrongChecksum = !calculatedChecksum.equalsIgnoreCase(checksum);
                                } finally {
                                    // Closes the stream even when hashing throws; a failure in
                                    // close is caught below as well.
                                    input.close();
                                }
                            } catch (Exception e) {
                                FMSLog.log("Error calculating MD5", 1, e);
                            }

                            // On mismatch the file named by version stays in the folder and the
                            // installed "incremental" file is left as it was.
                            if (wrongChecksum) {
                                FMSLog.e("Incremental database download failed checksum. " +
                                        "We were given " + checksum + " but calculated " + calculatedChecksum);
                                notificationCenter.postNotification(new MCUpdateEvents$UpdateIncrementalDownloadError());
                                error();
                                return;
                            }
                        }

                        FMSLog.i("completionHandler: incremental download complete for contentId " + contentId);
                        // Database folder of this content, where both the old and the new
                        // incremental files live.
                        final File storageFile = storageHelper.getDatabaseFolderForContentId(contentId);
                        File current = new File(storageFile, "incremental");
                        // A millisecond timestamp gives the set-aside file a name that is unlikely
                        // to clash with another file in the folder.
                        File deletable = new File(storageFile, "delete" + Calendar.getInstance().getTimeInMillis());
                        // The old file is moved aside first so that the new file can take the name
                        // "incremental". If no old file exists, this rename and the delete below
                        // both return false and change nothing.
                        current.renameTo(deletable);
                        //Now install downloaded incremental database
                        outputFile.renameTo(new File(storageFile, "incremental"));
                        deletable.delete();

                        // The completion event goes through the static handler, not the callback's
                        // thread, and it carries the folder, not the file.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notificationCenter.postNotification(new MCUpdateEvents$UpdateIncrementalDownloadCompleted(storageFile));
                            }
                        });

                        // The event above is only queued, so finish() can run before observers
                        // receive it.
                        finish();
                    } else {
                        finish();
                    }
                }
            });

            // The download manager takes a set; here it always holds this single download.
            HashSet<FMSDownloadManager$FMSDownload> downloads = new HashSet<FMSDownloadManager$FMSDownload>();
            downloads.add(myFMSDownload);
            MetadataRepo.sharedDownloadManager().addDownloads(downloads);
        } else {
            // No download is started; the exception carries the response size without the 10%
            // margin.
            MCUpdateEvents$UpdateError event = new MCUpdateEvents$UpdateIncrementalDownloadError();
            event.exception = new InsufficientStorageException(updatesResponse.size);
            notificationCenter.postNotification(event);
            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    private void startFullDBDownload() {
        FMSLog.i("MCDatabaseUpdateTask.startFullDBDownload(" + updatesResponse.location + ", " + updatesResponse.size + " bytes)");

        // Same 10% free-space margin as the incremental path.
        final long MAX_DOWNLOAD_SIZE_WITH_BUFFER = (long)(updatesResponse.size * 1.1);

        if (storageHelper.isSpaceAvailable(MAX_DOWNLOAD_SIZE_WITH_BUFFER)) {
            //Download the new database into the content's database folder, named by version
            File file = new File(storageHelper.getDatabaseFolderForContentId(contentId), updatesResponse.version);
            final File outputFile = file;

            final String checksum = updatesResponse.checksum;

            FMSDownloadManager$FMSDownload myFMSDownload = new FMSDownloadManager$FMSDownload(
                    Uri.parse(updatesResponse.location),
                    Uri.fromFile(file), 2, new FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler() {

                // Percentage at which an event was last posted; the threshold here is 1 point, not
                // 10.
                private double lastPrintedProgress = 0;

                @Override
                public void progressHandler(long bytesDownloaded, long totalBytesToDownload) {
                    /*
                        if totalBytesToDownload = -1, it means the total number of bytes is unknown
                     */
                    long totalBytes = totalBytesToDownload == -1 ? updatesResponse.size : totalBytesToDownload;

                    //progress is a percentage
                    double progress = (bytesDownloaded * 100d) / (double)totalBytes;

                    // Reports after at least one more full point; e.g. with a total of 200,000 and
                    // a last report at 5.0, 12,000 bytes (6.0) triggers a report, but 11,999 does
                    // not.
                    if (progress >= lastPrintedProgress + 1) {
                        lastPrintedProgress = progress;

                        // Rounds to the nearest whole percent, e.g. 39.6 becomes 40.
                        int progressInt = (int)(progress + 0.5);

                        // Logs only at multiples of ten, but the event below is posted on every
                        // report.
                        if (progressInt % 10 == 0) {
                            FMSLog.i("progressHandler: " + progressInt + "%");
                        }

                        //report the progress to observers

                        MCUpdateEvents$UpdateDownloadProgress downloadProgressEvent = new MCUpdateEvents$UpdateDBDownloadProgress();
                        // zzkg receives the downloaded and total byte counts, then the value of
                        // totalCountOfPartsForInitDownload passed twice.
                        downloadProgressEvent.downloadProgressEvent = new zzkg(bytesDownloaded, totalBytes,
                                MCInitialInstallProgressFragment.totalCountOfPartsForInitDownload(),
                                MCInitialInstallProgressFragment.totalCountOfPartsForInitDownload());
                        notificationCenter.postNotification(downloadProgressEvent);
                    }
                }

                @Override
                public void exceptionHandler(Exception exception) {
                    // Same handling as the incremental path, but with its own telemetry key and a
                    // DownloadManagerException event.
                    FMSLog.log("MCDatabaseUpdateTask: download exception", 1, exception);
                    telemetry.addTelemetryEntry("update_helper_subs_db_download", exception);

                    MenuHostHelper.getInstance().postNotification(new MCUpdateEvents$DownloadManagerException(exception));
                    error();
                }
                @Override
                public void completionHandler() {
                    // If the file is absent, the task finishes without replacing the database or
                    // touching the preferences.
                    if (outputFile.exists()) {
                        //check the checksum
                        if (checksum != null) {
                            String calculatedChecksum = "";

                            boolean wrongChecksum = true;

                            try {
                                FileInputStream input = new FileInputStream(outputFile);

                                try {
                                    calculatedChecksum = FMSUtils.fmsMD5Sum(input);
                                    wrongChecksum = !calculatedChecksum.equalsIgnoreCase(checksum);
                                } finally {
                                    input.close();
                                }
                            } catch (Exception e) {
                                FMSLog.log("completionHandler: error calculating MD5 of full download", 1, e);
                            }

                            // On mismatch the current database and both preferences stay
                            // unchanged.
                            if (wrongChecksum) {
                                FMSLog.e("Full database download failed checksum. " +
                                        "We were given " + checksum + " but calculated " + calculatedChecksum);
                                notificationCenter.postNotification(new MCUpdateEvents$UpdateDBDownloadError());
                                error();
                                return;
                            }
                        }

                        // Reached only after the checksum passes or when no checksum was given;
                        // stores the current time in milliseconds as the last update.
                        lastUpdateDateLong.set(Calendar.getInstance().getTimeInMillis());
                        forceFullDownloadNextUpdate.set(false);

                        //now replace current database with downloaded database
                        dbHelper.replaceDatabaseWithFile(outputFile);

                        //read the version of the installed database
                        String currentDatabaseVersion = dbHelper.getVersionDb();

                        // The version is read back after the replacement, so telemetry records the
                        // installed database's version.
                        telemetry.addTelemetryEntry("dm-content-updated", "current-version", currentDatabaseVersion);

                        FMSLog.i("completionHandler: full download complete for contentId " + contentId + ". current version is " + currentDatabaseVersion);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the incremental event, this one carries the downloaded
                                // file itself.
                                notificationCenter.postNotification(new MCUpdateEvents$UpdateDBDownloadCompleted(outputFile));
                            }
                        });

                        finish();
                    } else {
                        finish();
                    }
                }
            });

            HashSet<FMSDownloadManager$FMSDownload> downloads = new HashSet<FMSDownloadManager$FMSDownload>();
            downloads.add(myFMSDownload);
            MetadataRepo.sharedDownloadManager().addDownloads(downloads);
        } else {
            // Same insufficient-storage handling as the incremental path, but posted as an
            // UpdateDBDownloadError.
            MCUpdateEvents$UpdateError event = new MCUpdateEvents$UpdateDBDownloadError();
            event.exception = new InsufficientStorageException(updatesResponse.size);
            notificationCenter.postNotification(event);
            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }
}
