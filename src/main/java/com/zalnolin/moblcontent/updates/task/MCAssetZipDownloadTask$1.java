/*
 * Handles the callbacks for one asset or cache zip download that
 * MCAssetZipDownloadTask.startNextDownload queues, and moves the owning task forward. On
 * completion it checks the file's MD5 against the expected checksum and rejects archives whose
 * entries would land outside the database folder. It then extracts the archive, moves the
 * extracted content folder into the category folder, creates the sentinel file, records the
 * category as installed and asks the owner for the next download. Completion and progress
 * callbacks do nothing unless the owner's state is 1, so after cancel() sets it to 4 they are
 * ignored.
 */
package com.zalnolin.moblcontent.updates.task;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.view.MenuHostHelper;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.ui.fragments.MCInitialInstallProgressFragment;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$DownloadManagerException;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsUnzipStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsZipDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsZipDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateStarted;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.google.android.gms.measurement.internal.zzkg;

import io.sentry.hints.SessionStartHint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

// Asset Zip download handler
public final class MCAssetZipDownloadTask$1
        implements FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler {
    private final Uri source;
    private final File outputFile;
    private final MCAssetCategories currentCategory;
    private final MCAssetZipDownloadTask owner;
    /**
     * Last percentage that was posted; a new progress event goes out only once the percentage has
     * grown by at least one point since then.
     */
    private double progressPercent;
    /**
     * Expected MD5 from the updates response; when it is null the downloaded file is used without
     * verification.
     */
    private final String finalChecksum;

    public MCAssetZipDownloadTask$1(
            @NonNull MCAssetZipDownloadTask owner,
            @NonNull Uri source,
            @NonNull File outputFile,
            String expectedChecksum,
            MCAssetCategories currentCategory
    ) {
        this.owner = owner;
        this.source = source;
        this.outputFile = outputFile;
        this.finalChecksum = expectedChecksum;
        this.currentCategory = currentCategory;
        this.progressPercent = 0;
    }

    @Override
    public void completionHandler() {
        final String url = source.toString();
        final MCAssetZipDownloadTask owner = this.owner;
        FMSLog.v("MCAssetZipDownloadTask:completionHandler for " + url +
                ". State of this task is: " + owner.getStateDescription());

        // Covers late callbacks from a download that was cancelled or already handled, since
        // cancel() moves the state away from 1.
        if (owner.state != 1) {
            FMSLog.v("    ignoring it.");
            return;
        }

        final File outputFolder = this.outputFile;
        // If the downloaded file is missing, the handler returns without posting any event and
        // without starting the next download.
        if (outputFolder.exists()) {
            final String expectedChecksum = this.finalChecksum;
            String foundChecksum = "";
            boolean checksumError = false;
            if (expectedChecksum != null) {
                // The checksum starts out as failed, so an exception while reading or hashing
                // leaves it failed and takes the error branch with foundChecksum still empty; the
                // hex comparison ignores case.
                checksumError = true;
                try {
                    try (InputStream iStream = Files.newInputStream(outputFolder.toPath())) {
                        foundChecksum = FMSUtils.fmsMD5Sum(iStream);
                        checksumError = !foundChecksum.equalsIgnoreCase(expectedChecksum);
                    }
                } catch (Exception ignore) {

                }
            }
            if (!checksumError) {
                MCUpdateEvents$UpdateAssetsUnzipStart unzipStart = new MCUpdateEvents$UpdateAssetsUnzipStart();
                final MenuHostHelper notificationCenter = owner.notificationCenter;
                notificationCenter.postNotification(unzipStart);
                final MCAssetCategories currentCategory = this.currentCategory;
                // Only categories listed for the progress screen advance the part counter that
                // progressHandler reports.
                if (MCAssetCategories.listCategoriesThatWillAppearInProgress.contains(currentCategory)) {
                    owner.currentCategoryInt++;
                }
                final String contentId = owner.contentId;
                final MCStorageHelper storageHelper = owner.storageHelper;
                File assetCategoryFolder = storageHelper.getCategoryFolderForContentId(contentId, currentCategory);
                File databaseFolder = storageHelper.getDatabaseFolderForContentId(contentId);
                final String path = assetCategoryFolder.getAbsolutePath();
                FMSLog.v("AssetsZipDownloadManager::startUnzipAssets() -> " + path);
                try {
                    final String outputPath = databaseFolder.getAbsolutePath();
                    ZipFile zip = new ZipFile(this.outputFile);
                    final String outputRoot = databaseFolder.getCanonicalPath();
                    // Every entry is checked before anything is extracted: its canonical path must
                    // be the database folder itself or lie below it, so an entry such as "../x"
                    // resolves above the root and aborts the whole unzip with an IOException.
                    for (Object header : zip.getFileHeaders()) {
                        final String entryName = ((FileHeader) header).getFileName();
                        final String entryPath = new File(databaseFolder, entryName).getCanonicalPath();
                        if (!entryPath.equals(outputRoot)
                                && !entryPath.startsWith(outputRoot + File.separator)) {
                            throw new IOException("Zip entry outside of target folder: " + entryName);
                        }
                    }
                    // The archive is extracted into the database folder, and its top-level content
                    // folder is then moved into the category folder.
                    zip.extractAll(outputPath);

                    // FMSDate.deleteFiles is called on the category folder before the rename,
                    // because the rename cannot replace an existing folder.
                    FMSDate.deleteFiles(assetCategoryFolder);

                    File unzippedFiles = new File(databaseFolder, "/content");
                    if (unzippedFiles.exists()) {
                        // rename will fail if there is folder that has to overwrite other folder.
                        if (!unzippedFiles.renameTo(assetCategoryFolder)) {
                            FMSLog.e("renaming " + unzippedFiles.getAbsolutePath() + " to " + assetCategoryFolder.getAbsolutePath() + " failed");
                        }
                    }

                    // The downloaded zip is removed once its contents are in place.
                    outputFolder.delete();

                    try {
                        // The sentinel, named after the URL's hash, makes a later
                        // startNextDownload skip this URL instead of downloading it again.
                        owner.outputSentinelFile.createNewFile();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    notificationCenter.postNotification(new MCUpdateEvents$UpdateStarted());

                    // Recording the category in the persisted map is what stops
                    // isNeedInstallCategory from choosing it again.
                    owner.updateInstalledAssetCategories(currentCategory);

                } catch (Exception e) {
                    // Any failure in the unzip steps is only printed; control still reaches
                    // startNextDownload below, and the category stays unrecorded.
                    e.printStackTrace();
                }

                notificationCenter.postNotification(new MCUpdateEvents$UpdateStarted());
                owner.startNextDownload();
            } else {
                FMSLog.e("MCAsset zip download failed checksum. We were given " + expectedChecksum
                        + " but calculated " + foundChecksum);
                // On a checksum mismatch the handler only posts the error event; it neither calls
                // startNextDownload nor error().
                owner.notificationCenter.postNotification(new MCUpdateEvents$UpdateAssetsZipDownloadError());
            }
        }
    }

    @Override
    public void exceptionHandler(Exception exception) {
        FMSLog.log("MCAssetZipDownloadTask: download exception", 1, exception);

        // Records the failure as telemetry and then posts it on the shared notification center
        // from getInstance(), not on the owner's notificationCenter.
        SessionStartHint.addTelemetryEntry("update_helper_subs_db_download", exception);

        final MCUpdateEvents$DownloadManagerException error = new MCUpdateEvents$DownloadManagerException(exception);
        MenuHostHelper.getInstance().postNotification(error);

        // Moves the owning task into its error state.
        this.owner.error();
    }

    @Override
    public void progressHandler(long progress, long total) {
        final MCAssetZipDownloadTask owner = this.owner;
        if (owner.state == 1) {
            // A total of -1 means the size is unknown, so the size from the updates response is
            // used instead.
            if (total == -1) {
                total = owner.updatesResponse.size;
            }
            final double newPercent = (100d * progress) / total;
            // For example, with total 1000 and progress 15 the result is 1.5%, which is at least 0
            // + 1, so an event is posted and the next one waits until 2.5%.
            if (newPercent >= (this.progressPercent + 1.0)) {
                this.progressPercent = newPercent;
                FMSLog.d(String.format("UpdateAssetZipDownloadProgress: %.2f", newPercent));
                MCUpdateEvents$UpdateDownloadProgress progressEvent = new MCUpdateEvents$UpdateAssetsZipDownloadProgress();
                // The event carries the bytes received, the total, the current part index and the
                // total number of parts for the initial download.
                progressEvent.downloadProgressEvent = new zzkg(
                        progress, total, owner.currentCategoryInt, MCInitialInstallProgressFragment.totalCountOfPartsForInitDownload()
                );
                owner.notificationCenter.postNotification(progressEvent);
            }
        }
    }
}
