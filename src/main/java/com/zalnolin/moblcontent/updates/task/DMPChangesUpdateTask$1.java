/*
 * Download callback that serves two jobs, chosen by kind. For kind 0, completion checks the MD5 of
 * the downloaded changes database against the expected checksum when one is given. On a match it
 * installs the file as topic_changes.db and posts a runnable holding this callback and the file to
 * MCUpdateTask.handler. On a mismatch it posts a download error. Either way the task is finished.
 * For other kinds, completion adds the asset's size to the on-demand downloader's loaded total and
 * posts a progress event. Failures post an UpdateError; kind 0 also records telemetry and moves
 * its task into error.
 */
package com.zalnolin.moblcontent.updates.task;

import androidx.core.view.MenuHostHelper;

import com.zalnolin.fmslib.FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress;
import com.zalnolin.moblcontent.updates.model.MCOnDemandAssetsDownloader;

import io.sentry.Sentry$$ExternalSyntheticLambda2;
import io.sentry.hints.SessionStartHint;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

/**
 * Shared download callback: kind 0 serves a {@link DMPChangesUpdateTask} (checksum, output file),
 * any other kind serves an {@link MCOnDemandAssetsDownloader} (asset, id in document).
 */
public final class DMPChangesUpdateTask$1 implements FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler {
    /**
     * Read by both handlers on every callback, so kind and the three Object fields must match: a
     * wrong pairing fails with ClassCastException at the casts.
     */
    public final int kind;
    public final Object target;
    public final Object checksumOrAsset;
    public final Object fileOrIdInDoc;

    public DMPChangesUpdateTask$1(Object target, Object checksumOrAsset, Object fileOrIdInDoc, int kind) {
        this.kind = kind;
        this.target = target;
        this.checksumOrAsset = checksumOrAsset;
        this.fileOrIdInDoc = fileOrIdInDoc;
    }

    private void onDemandAssetsProgressHandler(long completedByteCount, long totalByteCount) {}

    private void changesProgressHandler(long completedByteCount, long totalByteCount) {}

    @Override public final void completionHandler() {
        switch (kind) {
            case 0: {
                final File file = (File) fileOrIdInDoc;
                final String checksum = (String) checksumOrAsset;
                boolean fail = false;
                String actual = "";
                // A null checksum skips verification, so fail stays false and the file is accepted
                // unchecked. With a checksum, fail starts true, so an exception while opening or
                // hashing the file counts as a mismatch. The comparison ignores case, so an
                // uppercase hex digest matches a lowercase one.
                if (checksum != null) {
                    fail = true;
                    try (FileInputStream fis = new FileInputStream(file)) {
                        actual = FMSUtils.fmsMD5Sum(fis);
                        fail = !actual.equalsIgnoreCase(checksum);
                    } catch (Exception ignored) {}
                }
                final DMPChangesUpdateTask task = (DMPChangesUpdateTask) target;
                if (!fail) {
                    // The old database is first renamed to a "delete<millis>" name so that the new
                    // file can take its name, and the renamed copy is deleted afterwards. If no
                    // old file exists, that rename and the delete simply do nothing.
                    final File folder = task.storageHelper.getDatabaseFolderForContentId(task.contentId);
                    final File oldFile = new File(folder, "topic_changes.db");
                    final File trashFile = new File(folder, "delete" + Calendar.getInstance().getTimeInMillis());
                    oldFile.renameTo(trashFile);
                    file.renameTo(new File(folder, "topic_changes.db"));
                    trashFile.delete();
                    MCUpdateTask.handler.post(new Sentry$$ExternalSyntheticLambda2(7, this, file));
                } else {
                    FMSLog.v(
                        "Changes database download failed checksum. We were given " + checksum +
                            " but calculated " + actual);
                    task.notificationCenter.postNotification(new MCUpdateEvents$UpdateAssetsDownloadError());
                }
                // Runs after a checksum failure as well, so a bad file ends the task through
                // finish, not error.
                task.finish();
                return;
            }
            default: {
                final MCOnDemandAssetsDownloader downloader = (MCOnDemandAssetsDownloader) target;
                long loadedSize;
                // loadedSize accumulates the sizes of completed assets: a total of 1000 plus an
                // asset of size 250 becomes 1250.
                synchronized (downloader) {
                    loadedSize = downloader.loadedSize;
                }
                final MCAsset asset = (MCAsset) checksumOrAsset;
                final long newLoadedSize = loadedSize + asset.size;
                synchronized (downloader) {
                    downloader.loadedSize = newLoadedSize;
                }
                final MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress progress = new MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress();
                progress.idInDoc = (Integer) fileOrIdInDoc;
                progress.assets = asset;
                downloader.notificationCenter.postNotification(progress);
                return;
            }
        }
    }

    @Override public final void exceptionHandler(Exception exception) {
        switch (kind) {
            case 0: {
                final MCUpdateTask task = (DMPChangesUpdateTask) target;
                // Kind 0 records telemetry, broadcasts the error and calls task.error(). The other
                // kinds only broadcast it and leave the downloader's loaded total untouched.
                SessionStartHint.addTelemetryEntry("update_helper_subs_db_download", exception);
                MenuHostHelper.getInstance().postNotification(new MCUpdateEvents$UpdateError(exception));
                task.error();
                return;
            }
            default:
                MenuHostHelper.getInstance().postNotification(new MCUpdateEvents$UpdateError(exception));
                return;
        }
    }

    /**
     * Byte-level progress is dropped; on-demand progress is reported only per finished asset, in
     * completionHandler.
     */
    @Override public final void progressHandler(long completedByteCount, long totalByteCount) {}
}
