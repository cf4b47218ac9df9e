/*
 * Downloads, verifies and unpacks the zipped asset bundles and cache archives for the current
 * content id, one at a time, based on which categories the new operating mode needs. start works
 * out the category bitmask for that mode and checks that storage can hold all the parts. It then
 * hands over to startNextDownload, which picks the next category still to install and fetches its
 * zip through the shared download manager. The completion callback checks the MD5, unzips the
 * archive and calls startNextDownload again. A sentinel file per source location and a downloaded
 * flag per category let finished parts be skipped, and the chain ends by posting an all-complete
 * event and calling finish.
 */
package com.syvirex.dmp.updates.task;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class DMPAssetZipDownloadTask extends DMPUpdateTask {

    /**
     * Part counter passed to progress events. startNextDownload increases it on every step, and
     * startUnzipAssets increases it again for categories that show progress, so one category can
     * move it on by two.
     */
    private int currentCategoryInt = 0;

    EnumMap<AssetCategories, DMPUpdatesResponse.Asset> assetsMap;

    /**
     * Cache archives keyed by name. cacheKeys holds the same keys as a queue that
     * startNextDownload takes from the front, one archive per step.
     */
    Map<String, DMPUpdatesResponse.Asset> cachesMap;

    ArrayList<String> cacheKeys;

    /**
     * Set for the part being fetched in startNextDownload and read by startUnzipAssets, which
     * creates the file after a good unzip. It must point at the current part before that part's
     * completion callback runs.
     */
    File outputSentinelFile;

    /**
     * Bitmask of AssetCategories values for the new operating mode; the loop in startNextDownload
     * tests bits 0 to 31.
     */
    private int categoriesToInstall;

    private String cssId;

    public DMPAssetZipDownloadTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse) {
        super(application, listener, updatesResponse);
    }

    public void start() {
        super.start();
        startDownloadAssetsZipService(updatesResponse);
    }

    private void startDownloadAssetsZipService(DMPUpdatesResponse updatesResponse) {
        categoriesToInstall = AssetCategoriesHelper.forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get())).getIntValue();
        long assetsSize = calculateAssetSize(updatesResponse.assets, updatesResponse.caches, categoriesToInstall);
        // Space is checked once against the total of all parts. If it is short, nothing is
        // downloaded: the insufficient-storage error and telemetry are posted and the task ends
        // through error().
        if (storageHelper.isSpaceAvailable(assetsSize)) {
            cachesMap = updatesResponse.caches;
            assetsMap = updatesResponse.assets.getAssetMap();
            // The keys are copied into their own list, so removing used keys leaves cachesMap
            // unchanged.
            cacheKeys = new ArrayList<>(cachesMap.keySet());

            String cssLoc = updatesResponse.assets.css.location;
            cssId = FMSFile.getLastPathComponent(cssLoc);

            startNextDownload();
        } else {
            UpdateEvents.UpdateError updateError = new UpdateEvents.UpdateAssetsZipDownloadError();
            updateError.exception = new InsufficientStorageException(updatesResponse.size);
            notificationCenter.postNotification(updateError);
            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    /**
     * Adds the sizes of the categories in the mask that have an asset, plus every cache whatever
     * the mask. Example: a mask with three categories of 10 and 20 bytes and one with no asset,
     * plus one cache of 5, gives 35.
     */
    public long calculateAssetSize(DMPUpdatesResponse.Assets assets, Map<String, DMPUpdatesResponse.Asset> caches, int assetCategoriesInt) {
        long result = 0;
        EnumMap<AssetCategories, DMPUpdatesResponse.Asset> assetMap = assets.getAssetMap();
        AssetCategoriesHelper assetCategories = new AssetCategoriesHelper(assetCategoriesInt);
        for (AssetCategories category : assetCategories.getAssetCategories()) {
            DMPUpdatesResponse.Asset asset = assetMap.get(category);
            if (asset != null) {
                result += asset.size;
            }
        }

        for (String cacheKey : caches.keySet()) {
            result += caches.get(cacheKey).size;
        }
        return result;
    }

    /**
     * Handles one part per call. It is called again from the download completion callback, or
     * directly when a sentinel shows the part is already unpacked, so the chain runs until no
     * category needs installing.
     */
    private void startNextDownload() {
        currentCategoryInt++;
        AssetCategories currentCategory = getCurrentCategory();
        boolean noMoreCategoriesToDownload = (currentCategory == null) ? true : false;
        if (!noMoreCategoriesToDownload) { // or all categories already downloaded
            noMoreCategoriesToDownload = true;
            // A null current category ends the chain. Otherwise each bit of the mask is checked to
            // confirm that some selected category still lacks its downloaded flag.
            for (int i = 0; i < 32; i++) {
                int index = (1 << i);
                if ((categoriesToInstall & index) != 0) {
                    AssetCategories category = AssetCategoriesHelper.assetCategoryByValue(index);
                    if (category != null && !DMPUpdateHelper.hasDownloadedZippedAssetForContentId(category.getName(), contentId)) {
                        noMoreCategoriesToDownload = false;
                        break;
                    }
                }
            }
        }

        if (noMoreCategoriesToDownload) {
            UpdateEvents.UpdateAssetsAllZipDownloadComplete updateAssetsAllZipDownloadComplete = new UpdateEvents.UpdateAssetsAllZipDownloadComplete();
            notificationCenter.postNotification(updateAssetsAllZipDownloadComplete);
            finish();
            return;
        }

        String sourceLocation = null;
        String sourceChecksum = null;
        // For the cache category, the first queued key is taken and removed, so each visit fetches
        // a different archive. Other categories use their single asset entry.
        if (currentCategory == AssetCategories.AssetCategoryCache) {
            if (!cacheKeys.isEmpty()) {
                String key = cacheKeys.get(0);
                cacheKeys.remove(0);
                sourceLocation = cachesMap.get(key).location;
                sourceChecksum = cachesMap.get(key).checksum;
            }
        } else {
            sourceLocation = assetsMap.get(currentCategory).location;
            sourceChecksum = assetsMap.get(currentCategory).checksum;
        }
        final String checksum = sourceChecksum;

        File categoryFolder = storageHelper.getCategoryFolderForContentId(contentId, currentCategory);
        // Both names come from the source URL's hashCode, so the same location maps to the same
        // sentinel and temporary zip on every run. The zip goes in the database folder and the
        // sentinel in the category folder.
        outputSentinelFile = new File(categoryFolder, sourceLocation.hashCode() + ".sentinel");
        File outputFile = new File(storageHelper.getDatabaseFolderForContentId(contentId), String.valueOf(sourceLocation.hashCode()));
        // An existing sentinel means this archive was already unpacked. The else branch then only
        // posts unzip-complete, records the category and moves on without downloading.
        if (!outputSentinelFile.exists()) {
            Uri urlLocation = Uri.parse(sourceLocation);
            Uri fileLocation = Uri.fromFile(outputFile);

            FMSDownloadManager.FMSDownload download = new FMSDownloadManager.FMSDownload(urlLocation, fileLocation, 2, null, new FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler() {

                double progressPercent = 0;

                public void progressHandler(long progress, long total) {
                    // A total of -1 means the size is unknown, so the overall update size is used
                    // as the denominator.
                    if (total == -1) {
                        total = updatesResponse.size;
                    }

                    double value = 100.0 * ((double) progress) / ((double) total);
                    // Events are posted only after a rise of at least one percent since the last
                    // post. With 12.0 last posted, 12.7 is skipped, and 13.1 is posted and becomes
                    // the new mark.
                    if (value >= progressPercent + 1.0) {
                        progressPercent = value;
                        FMSLog.d(String.format("UpdateAssetZipDownloadProgress: %.2f", value));
                        UpdateEvents.UpdateAssetsZipDownloadProgress updateAssetsZipDownloadProgressNotice = new UpdateEvents.UpdateAssetsZipDownloadProgress();
                        updateAssetsZipDownloadProgressNotice.downloadProgressEvent = new DownloadProgressEvent(progress, total, currentCategoryInt, DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload());
                        notificationCenter.postNotification(updateAssetsZipDownloadProgressNotice);
                    }
                }

                public void downloadedHandler() {

                }

                public void completionHandler() {
                    // Work happens only when the zip is on disk. A null checksum skips
                    // verification, and the MD5 comparison ignores letter case.
                    if (outputFile.exists()) {
                        // Checking download
                        String expectedChecksum = checksum;
                        boolean checksumFailure = false;
                        String foundChecksum = "";
                        if (expectedChecksum != null) {
                            checksumFailure = true;
                            try {
                                foundChecksum = FMSUtils.fmsMD5Sum(Files.newInputStream(outputFile.toPath()));
                                if (foundChecksum.equalsIgnoreCase(expectedChecksum)) {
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

                        // The unzip, which writes the sentinel and the flag, must come before the
                        // completion post and the next step. If the unzip fails, the task ends
                        // through error().
                        if (!checksumFailure) {
                            if (!startUnzipAssets(outputFile, currentCategory)) {
                                error();
                                return;
                            }

                            UpdateEvents.UpdateAssetsZipDownloadComplete updateAssetsZipDownloadComplete = new UpdateEvents.UpdateAssetsZipDownloadComplete();
                            notificationCenter.postNotification(updateAssetsZipDownloadComplete);

                            startNextDownload();
                        } else {
                            // Handle checksum error
                            FMSLog.v("DMPAsset zip download failed checksum. We were given " + expectedChecksum + " but calculated " + foundChecksum);
                            notificationCenter.postNotification(new UpdateEvents.UpdateAssetsZipDownloadError());
                        }
                    }
                }

                public void exceptionHandler(Exception e) {
                    FMSLog.e("DMPAssetZipDownloadTask: download exception", e);
                    telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_db_download", e);
                    FMSNotificationCenter.getInstance().postNotification(new UpdateEvents.UpdateError(e));
                    error();
                }
            });
            Set<FMSDownloadManager.FMSDownload> downloadSet = new HashSet<>();

            downloadSet.add(download);
            FMSDownloadManager.sharedDownloadManager().addDownloads(downloadSet);

            UpdateEvents.UpdateAssetsZipDownloadStart updateAssetsZipDownloadStartNotice = new UpdateEvents.UpdateAssetsZipDownloadStart();
            notificationCenter.postNotification(updateAssetsZipDownloadStartNotice);
        } else {
            UpdateEvents.UpdateAssetsUnzipComplete unzipComplete = new UpdateEvents.UpdateAssetsUnzipComplete();
            notificationCenter.postNotification(unzipComplete);

            updateInstalledAssetCategories(currentCategory);
            startNextDownload();
        }
    }

    /**
     * Walks the asset map in enum declaration order, as EnumMap iterates, and returns the first
     * category that still needs installing. Only when none does is the cache category returned,
     * and then only if cache keys remain and it needs installing.
     */
    private AssetCategories getCurrentCategory() {
        AssetCategories result = null;
        Iterator<AssetCategories> iterator = assetsMap.keySet().iterator();
        while (iterator.hasNext()) {
            result = iterator.next();
            if (isNeedInstallCategory(result)) {
                break;
            } else {
                result = null;
            }
        }
        if (result == null && !cacheKeys.isEmpty() && isNeedInstallCategory(AssetCategories.AssetCategoryCache)) {
            return AssetCategories.AssetCategoryCache;
        } else {
            return result;
        }
    }

    /**
     * Rebuilds the mode's flags on each call. Returns true when the category is selected for the
     * mode and not yet recorded as downloaded for this content id.
     */
    private boolean isNeedInstallCategory(AssetCategories currentCategory) {
        return AssetCategoriesHelper.forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get())).isFlagSet(currentCategory) &&
                !DMPUpdateHelper.hasDownloadedZippedAssetForContentId(currentCategory.getName(), contentId);
    }

    private void updateInstalledAssetCategories(AssetCategories currentCategory) {
        // The cache category is recorded only after its last queued key has been taken, so the
        // remaining archives keep it current in later steps.
        if (currentCategory != AssetCategories.AssetCategoryCache || cacheKeys.isEmpty()) {
            DMPUpdateHelper.didDownloadZippedAssetForContentId(currentCategory.getName(), contentId);
        }
    }

    private boolean startUnzipAssets(File fromSourceZip, AssetCategories currentCategory) {
        UpdateEvents.UpdateAssetsUnzipStart updateAssetsUnzipStart = new UpdateEvents.UpdateAssetsUnzipStart();
        notificationCenter.postNotification(updateAssetsUnzipStart);
        if (currentCategory.isItCategoryShowsProgress()) {
            currentCategoryInt++;
        }
        File outputFile = storageHelper.getCategoryFolderForContentId(contentId, currentCategory);
        File databaseFolderForContentId = storageHelper.getDatabaseFolderForContentId(contentId);
        FMSLog.v("AssetsZipDownloadManager::startUnzipAssets() -> " + outputFile.getAbsolutePath());
        try {
            ZipFile zipFile = new ZipFile(fromSourceZip);
            // Every entry is checked before extractAll, so an archive with any entry that resolves
            // outside the database folder throws before anything is written.
            ensureEntriesInsideFolder(zipFile, databaseFolderForContentId);
            zipFile.extractAll(databaseFolderForContentId.getAbsolutePath());

            //rename
            File pathToExtractedAssets = new File(databaseFolderForContentId, "/content");
            if (pathToExtractedAssets.exists()) {
                pathToExtractedAssets.renameTo(outputFile);
            }
            // Deleting the temporary zip and creating the sentinel makes a later run skip this
            // archive. A failure to create the sentinel is only printed.
            fromSourceZip.delete();
            try {
                outputSentinelFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            UpdateEvents.UpdateAssetsUnzipComplete unzipComplete = new UpdateEvents.UpdateAssetsUnzipComplete();
            notificationCenter.postNotification(unzipComplete);

            updateInstalledAssetCategories(currentCategory);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            notificationCenter.postNotification(new UpdateEvents.UpdateError(ex));
            return false;
        }
    }

    /**
     * Canonical paths resolve .. segments and links. Comparing against the base plus a trailing
     * separator stops a sibling such as /data/abc2 from matching the base /data/abc, while an
     * entry equal to the base itself is allowed.
     */
    private static void ensureEntriesInsideFolder(ZipFile zipFile, File destinationFolder) throws ZipException, IOException {
        String basePath = destinationFolder.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        for (Object header : zipFile.getFileHeaders()) {
            String entryName = ((FileHeader) header).getFileName();
            String entryPath = new File(destinationFolder, entryName).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                throw new IOException("Zip entry outside of target folder: " + entryName);
            }
        }
    }

    @Override
    public String getDescription() {
        return "DMPAssetZipDownloadTask";
    }
}
