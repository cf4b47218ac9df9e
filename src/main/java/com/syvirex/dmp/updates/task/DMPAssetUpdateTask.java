/*
 * Brings the downloaded asset files of one content id in line with its database and the new
 * operating mode. start() first deletes image files and resets their download flags when the mode
 * excludes images. It then recomputes every asset's download flag from the files on disk. Finally
 * it queues a download for each not-installed asset whose category the mode allows and whose file
 * or sentinel is missing. Image and thumbnail assets download straight into their category folder;
 * other categories arrive as a zip in the cache, which is unpacked and its "content" folder moved
 * into place. The task finishes once the downloads are queued, and unzipping and marking assets
 * finished happen later in the download callbacks.
 */
package com.syvirex.dmp.updates.task;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSDownloadManager.FMSDownload;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 Asset Update Task
 */
public class DMPAssetUpdateTask extends DMPUpdateTask {

    /**
     * Constructor
     *
     * @param listener The task listener
     * @param updates  An existing updates response object
     */
    public DMPAssetUpdateTask(DMPApplication application,
                              TaskListener listener,
                              DMPUpdatesResponse updates) {
        super(application, listener, updates);

        if (updateDataDone.get()) {
            this.setPriority(1);
        }
    }

    /**
     * Queues downloads for assets that are not installed yet
     */
    public void start() {
        super.start();

        //check categories and remove not needed
        clearNotUsedCategory();

        // Runs after the image cleanup, so the flags are recomputed from the files still on disk.
        checkAndUpdateAssetDownloadedValues();

        List<DMPAsset> assets = dbHelper.getAllAssetsNotInstalled();

        // Create download list
        ArrayList<FMSDownload> downloads = new ArrayList<>();

        for (DMPAsset asset : assets) {

            // Skips assets with an unknown category value and, for example, image assets when the
            // mode is not 3.
            if (!isCategoryExistAndNeedDownload(asset))
                continue;

            //Create download if needed
            FMSDownload download = getDownloadForAsset(asset);
            // A null download means the category is unknown or its file or sentinel is already
            // present.
            if (download != null) {
                downloads.add(download);
            }
        }

        // Process downloads
        if (!downloads.isEmpty()) {
            // The shared download manager performs the transfers; only the queueing happens here.
            FMSDownloadManager.sharedDownloadManager().addDownloads(downloads);
        }

        // Persists the download flags these asset objects hold at this point.
        dbHelper.updateAssetDownloaded(assets);

        // Called without waiting for the queued downloads to complete.
        finish();
    }


    /**
     * True only when the asset's category value maps to a known category and that category is in
     * the set for the new operating mode.
     */
    private boolean isCategoryExistAndNeedDownload(DMPAsset asset) {

        AssetCategories category =
                AssetCategoriesHelper.assetCategoryByValue(asset.getCategory());

        //if category doesn't exist there is nothing to download
        if (category == null)
            return false;

        return AssetCategoriesHelper.forOperatingMode(DMPOperatingMode
                                                        .operatingModeWithOrdinal(newOperatingMode.get())).isFlagSet(category);
    }

    /**
     * Gets a download for the asset
     *
     * @param asset The asset
     * @return The download object, or null if it is already available
     */
    public FMSDownload getDownloadForAsset(final DMPAsset asset) {

        //Get the details for the category the asset belongs to
        AssetCategories category =
                AssetCategoriesHelper.assetCategoryByValue(asset.getCategory());

        //Shouldn't happen, but if this category isn't valid, then skip it
        if (category == null) return null;

        String categoryName = category.getName();
        final String assetId = asset.getAssetId();

        // Image and thumbnail are plain files; every other category is a zip archive.
        final boolean categoryIsAZippedFile = !AssetCategoriesHelper.isCategoryCheckedByName(category);


        File semaphore;
        final File fileToDownload;
        final File categoryFolder = storageHelper.getCategoryFolderForContentId(contentId, category);
        if (categoryIsAZippedFile) {
            //Category is zipped (e.g. calculator) so it needs to be unzipped and put in the categoryFolder
            fileToDownload = new File(FMSFile.fileForCaches(), assetId);
            //semaphore is an unzipped file placed in the categoryFolder but indicates that this asset is complete
            semaphore = new File(categoryFolder, assetId + ".sentinel");
        } else {
            //Category is not zipped (e.g. image) so we download directly into the categoryFolder
            fileToDownload = new File(categoryFolder, assetId);
            // A plain file serves as its own completion marker, so the presence of the downloaded
            // file alone means the asset is done.
            semaphore = fileToDownload;
        }
        //Nothing to download if the semaphore file exists
        boolean fileAlreadyExists = semaphore.exists();
        if (fileAlreadyExists) {
            return null;
        }

        // The source is the content's base URL followed by the category name and the asset id,
        // e.g. category "calculator" and id "A1" give <base>/calculator/A1.
        Uri.Builder uri = Uri.parse(dbHelper.getBaseUrl()).buildUpon();
        uri.appendPath(categoryName);
        uri.appendPath(assetId);

        final Uri source = uri.build();
        final Uri target = Uri.fromFile(fileToDownload);

        return new FMSDownload(source, target,
                2, null,
                new FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler() {
                    @Override
                    public void downloadedHandler() { }

                    @Override
                    public void completionHandler() {
                        // Plain files are already in place when the download completes, so only
                        // zipped assets need post-processing.
                        if (categoryIsAZippedFile) {
                            // The archive is extracted into a scratch folder named by the asset id
                            // under the content's database folder.
                            File destFolderForUnzippedFolder = new File(storageHelper.getDatabaseFolderForContentId(contentId), assetId);
                            //Unzip the downloaded file
                            FMSLog.i(source + " was a zipped asset: unzipping it from " + fileToDownload +
                                    " to " + destFolderForUnzippedFolder);

                            // Creates the folder if it is missing and then empties it, so after
                            // the rename the category folder holds only this archive's content.
                            categoryFolder.mkdirs();

                            //Clear out category folders files
                            FMSFile.deleteFiles(categoryFolder);

                            ZipFile localZipFile;
                            try {
                                localZipFile = new ZipFile(fileToDownload);
                                localZipFile.extractAll(destFolderForUnzippedFolder.getAbsolutePath());
                                File unzippedContentFolder = new File(destFolderForUnzippedFolder, "content");
                                // The archive's top-level "content" folder becomes the category
                                // folder, and the assetId.sentinel checked before downloading is
                                // looked for in it.
                                unzippedContentFolder.renameTo(categoryFolder);
                                fileToDownload.delete();

                                //Clear out and delete destination folder which contains "content" folder previously renamed
                                FMSFile.deleteFiles(destFolderForUnzippedFolder);

                            } catch (ZipException e) {
                                e.printStackTrace();
                                FMSNotificationCenter.getInstance().
                                        postNotification(new UpdateEvents.UpdateError(e));
                                // On a bad archive an UpdateError is posted and the asset is left
                                // unmarked; the zip is not deleted, because the delete comes after
                                // a successful extraction.
                                return;
                            }
                        }
                        // Marks only the in-memory asset object as finished.
                        asset.setDidFinishDownload(1);
                    }

                    @Override
                    public void progressHandler(long nBytesDownloaded, long nBytesTotal) { }

                    @Override
                    public void exceptionHandler(Exception exception) {
                        // Download failures are reported as update errors, and the asset is not
                        // marked finished.
                        FMSNotificationCenter.getInstance().
                                postNotification(new UpdateEvents.UpdateError(exception));
                    }
                });
    }

    /**
     * Recomputes each asset's download flag from disk. An asset whose category the mode allows
     * gets 0 when its file (image, thumbnail) or assetId.sentinel (other categories) is missing.
     * Every other asset with a known category gets 1, including those in categories the mode
     * excludes. Assets with an unknown category value are skipped.
     */
    private void checkAndUpdateAssetDownloadedValues() {
        List<DMPAsset> assets = dbHelper.getAllAssets();

        AssetCategoriesHelper categoriesForMode = AssetCategoriesHelper.forOperatingMode(
                DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get())
        );

        List<DMPAsset> list = new ArrayList<>();
        for (DMPAsset asset : assets) {
            AssetCategories category =
                    AssetCategoriesHelper.assetCategoryByValue(asset.getCategory());

            if (category == null) {
                continue;
            }

            File categoryFolder = storageHelper.getCategoryFolderForContentId(contentId, category);

            File assetFile = new File(categoryFolder,
                            asset.getAssetId() + (AssetCategoriesHelper.isCategoryCheckedByName(category) ? "" : ".sentinel"));

            boolean exists = assetFile.exists();

            if (categoriesForMode.isFlagSet(category) && !exists) {
                asset.setDidFinishDownload(0);
                list.add(asset);
            } else {
                asset.setDidFinishDownload(1);
            }
        }

        // If any asset is missing, only those assets are written back with 0; otherwise the whole
        // list is written with 1. Example: 5 assets with 2 missing files writes just those 2.
        if (list.size() > 0) {
            dbHelper.updateAssetDownloaded(list);
        } else {
            dbHelper.updateAssetDownloaded(assets);
        }
    }

    /**
     * Image files are removed only when the new mode excludes images, i.e. in any mode other than
     * 3.
     */
    private void clearNotUsedCategory() {

        AssetCategoriesHelper categoriesForMode = AssetCategoriesHelper.forOperatingMode(
                DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()));

        if (!categoriesForMode.isFlagSet(AssetCategories.AssetCategoryImage)) {
            deleteImageCategoryFiles();
        }
    }

    public void deleteImageCategoryFiles() {
        File categoryFolder = storageHelper.getCategoryFolderForContentId(contentId, AssetCategories.AssetCategoryImage);
        if (categoryFolder.exists()) {
            File[] assets = categoryFolder.listFiles();
            // File.delete removes plain files and empty directories only, so a non-empty subfolder
            // would remain.
            for (File asset : assets) {
                asset.delete();
            }
        }

        List<DMPAsset> list = new ArrayList<>();
        List<DMPAsset> imageCategoryAssets =
                dbHelper.getAssetsByCategory(AssetCategories.AssetCategoryImage.getValue());

        // Only assets still flagged as downloaded are reset to 0 and written, so a second run
        // writes nothing.
        for (DMPAsset asset : imageCategoryAssets) {
            int isDownloaded = asset.getDidFinishDownload();
            if (isDownloaded != 0) {
                asset.setDidFinishDownload(0);
                list.add(asset);
            }
        }

        if (list.size() > 0)
            dbHelper.updateAssetDownloaded(list);

        DMPUpdateHelper.removeZippedAssetForContentId(AssetCategories.AssetCategoryImage.getName(), this.contentId);
    }

    @Override
    public String getDescription() {
        return "DMPAssetUpdateTask";
    }
}
