/*
 * Runs the asset stage of a content update: it checks for enough free space, then downloads the
 * operating mode's category zips and cache zips one at a time through the shared download manager.
 * start() adds up the sizes and either fails with an insufficient-storage error or calls
 * startNextDownload(). startNextDownload() picks the next uninstalled category or cache zip and
 * queues it with a MCAssetZipDownloadTask$1 callback, which calls startNextDownload() again after
 * unzipping. Installed categories are kept per contentId in MCUpdateHelper.zippedAssetMap, and
 * finish() runs once every category in the mode's bitmask is recorded there.
 */
package com.zalnolin.moblcontent.updates.task;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.emoji2.text.MetadataRepo;

import com.zalnolin.fmslib.FMSDownloadManager$DownloadState;
import com.zalnolin.fmslib.FMSDownloadManager$FMSDownload;
import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsZipDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsZipDownloadStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateStarted;
import com.zalnolin.moblcontent.updates.MCUpdateHelper;
import com.zalnolin.moblcontent.updates.MCUpdateQueue;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategoriesHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.zalnolin.moblcontent.utils.network.InsufficientStorageException;

import io.sentry.hints.SessionStartHint;
import io.sentry.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Downloads all zipped content files
public final class MCAssetZipDownloadTask extends MCUpdateTask {
    public Map<String, MCUpdatesResponse.Asset> cachesMap;
    /**
     * Asset per category from the response; EnumMap iterates in enum order, which sets the order
     * in which categories are picked.
     */
    public EnumMap<MCAssetCategories, MCUpdatesResponse.Asset> assetsMap;
    /**
     * Cache keys still to download, taken from the front one at a time.
     */
    public ArrayList<String> cacheKeys;
    /**
     * URL of the download in progress; cancel() uses it to find that download's state in the
     * manager.
     */
    public String urlToDownload;
    /**
     * Sentinel for the current URL, set before the download is queued and created by the callback
     * after a successful unzip.
     */
    public File outputSentinelFile;
    /**
     * Bitmask of the categories the operating mode requires; each set bit maps to one category
     * value.
     */
    public int categoriesToInstall;
    /**
     * Part counter shown in progress events; startNextDownload and the completion callback both
     * increase it.
     */
    public int currentCategoryInt;

    public MCAssetZipDownloadTask(
            @NonNull MCUpdateQueue parentQueue, @NonNull MCUpdatesResponse updatesResponse
    ) {
        super(parentQueue, updatesResponse);
    }

    @Override
    public void cancel() {
        // State 4 makes the callback ignore completion and progress callbacks that arrive later.
        state = 4;

        if (urlToDownload != null) {
            // Drop the callbacks of the pending download so it no longer reports back
            MetadataRepo downloadManager = MetadataRepo.sharedDownloadManager();
            FMSDownloadManager$DownloadState downloadState =
                    (FMSDownloadManager$DownloadState) ((HashMap) downloadManager.mTypeface).get(urlToDownload);
            if (downloadState != null) {
                // Removing the callbacks detaches this task from a download that is still pending
                // in the shared manager, so it no longer reports back.
                downloadState.callbacks.clear();
            }
        }
    }

    /**
     * Returns true only when the category belongs to the current operating mode and is not yet
     * recorded for this contentId; categories outside the mode always return false.
     */
    public boolean isNeedInstallCategory(@NonNull MCAssetCategories category) {
        MCAssetCategoriesHelper builder = MCAssetCategoriesHelper
                .forOperatingMode(LogUtils.operatingModeWithOrdinal(newOperatingMode.get()));

        if (builder.assetCategories.contains(category)) {
            String code = category.name;
            String contentId = this.contentId;

            // Loads the persisted map of installed categories before reading it.
            MCUpdateHelper.loadZippedAssetMap();
            return !MCUpdateHelper.zippedAssetMap.containsKey(contentId)
                    || !((HashSet) MCUpdateHelper.zippedAssetMap.get(contentId)).contains(code);
        }

        return false;
    }

    @Override
    public void start() {
        // Before anything is queued, the sizes of every required zip are added up and compared
        // with the free space.
        super.start();

        // Can we even finish downloading the contents? Check the free space
        categoriesToInstall = MCAssetCategoriesHelper
                .forOperatingMode(LogUtils.operatingModeWithOrdinal(newOperatingMode.get())).intValue;

        final MCUpdatesResponse response = updatesResponse;
        final MCUpdatesResponse.Assets assets = response.assets;
        final Map<String, MCUpdatesResponse.Asset> caches = response.caches;
        final EnumMap<MCAssetCategories, MCUpdatesResponse.Asset> assetList = assets.getAssetMap();
        final MCAssetCategoriesHelper helper = new MCAssetCategoriesHelper(categoriesToInstall);

        long totalSize = 0;
        // Only mode categories that have an asset in the response count toward the total; every
        // cache entry counts in full.
        for (MCAssetCategories category : helper.assetCategories) {
            final MCUpdatesResponse.Asset asset = assetList.get(category);
            if (asset != null) {
                totalSize += asset.size;
            }
        }
        for (String cacheKey : caches.keySet()) {
            final MCUpdatesResponse.Asset asRaw = caches.get(cacheKey);
            totalSize += asRaw.size;
        }
        if (MCStorageHelper.isSpaceAvailable(totalSize)) {

            this.cachesMap = updatesResponse.caches;
            this.assetsMap = updatesResponse.assets.getAssetMap();

            // A copy of the keys, so removing keys as caches are downloaded leaves the response
            // map unchanged.
            this.cacheKeys = new ArrayList<>(cachesMap.keySet());

            final String assetFilePath = updatesResponse.assets.css.location;
            final String[] parts = assetFilePath.split("/");
            if (parts.length > 0) {
                final String assetFileName = parts[parts.length - 1];
            }

            startNextDownload();

        } else {
            final MCUpdateEvents$UpdateError
                    error = new MCUpdateEvents$UpdateAssetsZipDownloadError();
            // The error carries the size from the whole response, not the computed totalSize.
            error.exception = new InsufficientStorageException(response.size);
            notificationCenter.postNotification(error);
            SessionStartHint.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    public void startNextDownload() {
        MCAssetCategories currentCategory = null;
        String expectedChecksum = null;
        // Increases on every call, including the call that ends in finish().
        this.currentCategoryInt++;
        // The first category in enum order that still needs installing wins.
        for (MCAssetCategories category : this.assetsMap.keySet()) {
            if (isNeedInstallCategory(category)) {
                currentCategory = category;
                break;
            }
        }
        // Cache zips are only considered once no regular category is pending.
        if (currentCategory == null && (!this.cacheKeys.isEmpty())) {
            // < Only if we haven't found a newer category and there are still cache objects to download >
            MCAssetCategories cacheCategory = MCAssetCategories.AssetCategoryCache;
            if (isNeedInstallCategory(cacheCategory)) {
                currentCategory = cacheCategory;
            }
        }
        boolean isComplete = (currentCategory == null);
        final String contentId = this.contentId;
        if (!isComplete) {
            //Let's check that all installed
            isComplete = true;
            // Even with a candidate chosen, the stage counts as complete when every required
            // category is already recorded. For example, categoriesToInstall 0b101 checks codes 1
            // and 4, and bits with no matching category are skipped.
            for (int k = 0; k < 32; k++) {
                int code = (1 << k);
                if ((categoriesToInstall & code) != 0) {
                    MCAssetCategories category = MCAssetCategoriesHelper.assetCategoryByValue(code);
                    if (category != null) {
                        MCUpdateHelper.loadZippedAssetMap();
                        if (!MCUpdateHelper.zippedAssetMap.containsKey(contentId)
                                || !((HashSet) MCUpdateHelper.zippedAssetMap.get(contentId)).contains(category.name)) {
                            isComplete = false;
                            break;
                        }
                    }
                }
            }
        }
        if (isComplete) {
            // We are done with all the downloads, post notification to continue the queue
            notificationCenter.postNotification(new MCUpdateEvents$UpdateStarted());

            finish();

        } else {
            // Figure out what the URL is. Might be Asset or the Cache
            urlToDownload = null;
            // A cache download takes the first remaining key; if no key is left, urlToDownload
            // stays null.
            if (currentCategory == MCAssetCategories.AssetCategoryCache) {
                if (!this.cacheKeys.isEmpty()) {
                    final String key = this.cacheKeys.get(0);
                    this.cacheKeys.remove(0);
                    final MCUpdatesResponse.Asset asset = this.cachesMap.get(key);
                    urlToDownload = asset.location;
                    expectedChecksum = asset.checksum;
                }

            } else {
                final MCUpdatesResponse.Asset asset = this.assetsMap.get(currentCategory);
                urlToDownload = asset.location;
                expectedChecksum = asset.checksum;
            }
            final MCStorageHelper helper = storageHelper;
            final File assetCategoryFolder =
                    helper.getCategoryFolderForContentId(contentId, currentCategory);
            // Downloaded files are named after the URL's hashCode, so a URL hashing to 123 saves
            // to "123" in the database folder and uses "123.sentinel" in the category folder.
            final String fileName = String.valueOf(urlToDownload.hashCode());
            final String sentinelName = fileName + ".sentinel";
            outputSentinelFile = new File(assetCategoryFolder, sentinelName);
            final File databaseFolder = helper.getDatabaseFolderForContentId(contentId);
            final File outputFile = new File(databaseFolder, fileName);
            // When no sentinel exists, the zip is queued with this callback; otherwise the earlier
            // result is trusted.
            if (!outputSentinelFile.exists()) {
                Uri sourceURI = Uri.parse(urlToDownload);
                Uri saveUri = Uri.fromFile(outputFile);
                FMSDownloadManager$FMSDownload download = new FMSDownloadManager$FMSDownload(
                        sourceURI, saveUri, 2,
                        new MCAssetZipDownloadTask$1(this, sourceURI, outputFile, expectedChecksum, currentCategory)
                );

                Set<FMSDownloadManager$FMSDownload> downloads = new HashSet<>();
                downloads.add(download);
                MetadataRepo.sharedDownloadManager().addDownloads(downloads);
                notificationCenter.postNotification(new MCUpdateEvents$UpdateAssetsZipDownloadStart());
            } else {
                notificationCenter.postNotification(new MCUpdateEvents$UpdateStarted());
                // An existing sentinel marks the zip as already unpacked, so the category is
                // recorded and the loop moves on. The recording keeps the recursive call from
                // choosing the same category again.
                updateInstalledAssetCategories(currentCategory);
                startNextDownload();
            }
        }
    }

    /**
     * Adds the category name to this contentId's set, creating the set on first use, and saves the
     * map only if the name was new, so repeated calls do not rewrite it.
     */
    public void updateInstalledAssetCategories(MCAssetCategories category) {
        MCUpdateHelper.loadZippedAssetMap();
        HashMap<String, HashSet<String>> installedAssetCategoriesMap = MCUpdateHelper.zippedAssetMap;
        HashSet<String> categorySet = installedAssetCategoriesMap.computeIfAbsent(contentId, key -> new HashSet<>());
        String code = category.name;
        if (categorySet.add(code)) {
            MCUpdateHelper.saveZippedAssetMap();
        }
    }
}
