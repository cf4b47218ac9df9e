/*
 * Download callback for one asset. On completion, a zipped asset whose file exists is unzipped.
 * Every entry is first checked to stay inside a per-asset folder under the content's database
 * folder. The archive is then extracted there, its "content" subfolder is moved to the category
 * folder, and the zip and temporary folder are deleted. The asset is then marked finished. A
 * ZipException is handed to exceptionHandler, which broadcasts an UpdateError and leaves the asset
 * unmarked.
 */
package com.zalnolin.moblcontent.updates.task;

import android.net.Uri;

import androidx.core.view.MenuHostHelper;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateError;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public final class MCAssetUpdateTask$1 implements FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler {
    public final MCAssetUpdateTask assetUpdateTask;
    public final boolean isZip;
    public final File assetFile;
    public final String assetId;
    public final Uri source;
    public final File categoryFolder;
    public final MCAsset asset;

    public MCAssetUpdateTask$1(MCAssetUpdateTask assetUpdateTask, boolean isZip, File assetFile,
                                      String assetId, Uri source, File categoryFolder, MCAsset asset) {
        this.assetUpdateTask = assetUpdateTask;
        this.isZip = isZip;
        this.assetFile = assetFile;
        this.assetId = assetId;
        this.source = source;
        this.categoryFolder = categoryFolder;
        this.asset = asset;
    }

    @Override public final void completionHandler() throws CloneNotSupportedException {
        // Non-zip assets, or a zip file that no longer exists, skip straight to marking the asset
        // finished.
        if(isZip && assetFile.exists()) {
            final MCUpdateTask updateTask = assetUpdateTask;
            final File toDir = new File(updateTask.storageHelper.getDatabaseFolderForContentId(updateTask.contentId), assetId);
            FMSLog.i(source + " was a zipped asset: unzipping it from " + assetFile + " to " + toDir);
            categoryFolder.mkdirs();
            FMSDate.deleteFiles(categoryFolder);
            try {
                final ZipFile zipFile = new ZipFile(assetFile);
                // Every header is checked before anything is extracted, so one entry such as
                // "../x" aborts the whole archive without writing a file.
                for (Object header : zipFile.getFileHeaders()) {
                    final String entryName = ((FileHeader) header).getFileName();
                    if (!isInsideFolder(toDir, entryName)) {
                        throw new ZipException("Zip entry outside of target folder: " + entryName);
                    }
                }
                // The archive is expected to contain a top-level "content" folder, which becomes
                // the category folder.
                zipFile.extractAll(toDir.getAbsolutePath());
                (new File(toDir, "content")).renameTo(categoryFolder);
                assetFile.delete();
                FMSDate.deleteFiles(toDir);
            } catch (ZipException e) {
                e.printStackTrace();
                // Returning here skips the didFinishDownload flag.
                exceptionHandler(e);
                return;
            }
        }
        asset.didFinishDownload = 1;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. With folder /data/a, the entry "../b/c"
     * becomes /data/b/c and fails the prefix test. Adding the separator keeps /data/ab from
     * passing as inside /data/a. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, String entryName) {
        try {
            final String folderPath = folder.getCanonicalPath();
            final String entryPath = new File(folder, entryName).getCanonicalPath();
            return entryPath.equals(folderPath) || entryPath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override public final void progressHandler(long downloadedBytes, long totalBytes) {}

    @Override public final void exceptionHandler(Exception exception) {
        MenuHostHelper.getInstance().postNotification(new MCUpdateEvents$UpdateError(exception));
    }
}
