/*
 * Downloads and installs zipped asset bundles for one content id, one category per pass, and then
 * moves to the next. The constructor parses the asset and cache JSON, and startDownload begins the
 * chain in startNextDownload. That method picks the first category the new operating mode needs
 * that is not yet marked downloaded, fetches its zip with a Downloader and checks its MD5.
 * startUnzipAssets then extracts the zip on a worker thread while a second stream polls the
 * extraction percentage. When extraction completes it writes a sentinel file, marks the category
 * and calls startNextDownload again. currentCategory, urlToDownload, checksum and
 * outputSentinelFile are reset on every pass, and each stage reports start, progress, completion
 * or error on rxBus.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;

import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AssetsZipDownloadManager extends DownloadManager {
    /**
     * throwException gives up only when retryCount is above this, so a download is tried with
     * counts 0 through 11: twelve attempts in all before the error event is sent.
     */
    private int MAX_RETRY = 10;

    /**
     * An empty marker file in the category folder, named after the URL's hash. If it exists, that
     * zip is treated as installed and is not downloaded again.
     */
    File outputSentinelFile;
    AssetCategories currentCategory;

    /**
     * Cache entries keyed by name; the cache category installs one of these per pass instead of a
     * single zip.
     */
    Map<String, DMPUpdatesResponse.Asset> cachesMap;
    EnumMap<AssetCategories, DMPUpdatesResponse.Asset> assetsMap;

    String urlToDownload;
    String checksum;

    private Downloader downloader;
    private int categoriesToInstall;

    Context mContext;

    OkHttpClient okHttpClient = DMPModule.getInstance().provideOkHttpClient();
    Subscription subscriberUnZip;
    DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
    /**
     * Queue of cache names still to install. The head is the one being processed, and
     * updateInstalledAssetCategories removes it once it is installed.
     */
    ArrayList<String> cacheKeys;

    /**
     * Part index shown in progress events. It is bumped once per startNextDownload pass and again
     * in startUnzipAssets for categories that show progress.
     */
    private int currentCategoryInt = 0; // count of downloaded items

    DMPIntPreference currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
    DMPIntPreference newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();

    private String cssId;

    /**
     * Both JSON strings are parsed at once. caches must yield a non-null map, because its key set
     * is copied straight into cacheKeys.
     */
    public AssetsZipDownloadManager(Context context, String assets, String caches, String cssId,
                                    int categoriesToInstall, String contentId) {
        super(contentId);
        mContext = context;

        this.categoriesToInstall = categoriesToInstall;
        this.cssId = cssId;

        assetsMap = new Gson().fromJson(assets, DMPUpdatesResponse.Assets.class).getAssetMap();

        Type mapType = new TypeToken<Map<String, DMPUpdatesResponse.Asset>>(){}.getType();
        cachesMap = new Gson().fromJson(caches, mapType);

        // Snapshot of the keys in the map's iteration order; later passes consume it from the
        // front.
        cacheKeys = new ArrayList<String>(cachesMap.keySet());
    }

    @Override
    public void startDownload() {
        startNextDownload(0);
    }

    /**
     * Runs one step of the install chain. It also ends the chain when nothing is left, and it is
     * called again after every unzip, skipped sentinel or failed download attempt.
     */
    private void startNextDownload(final int retryCount) {
        boolean needToLoadCachesByZip = false;
        currentCategory = null;
        currentCategoryInt = currentCategoryInt + 1;

        currentCategory = getCurrentCategory();

        // A null category means every needed asset and cache is already marked downloaded.
        needToLoadCachesByZip = currentCategory == null; // because already have all zips

        // Check if you've downloaded everything yet.
        boolean haveDownloadedEverything = true;
        if (needToLoadCachesByZip == false) {
            // Scans all 32 bit flags of categoriesToInstall; for example, a mask of 5 checks flags
            // 1 and 4. Flags with no matching category are ignored, and the first flag not yet
            // marked downloaded stops the scan.
            for (int i = 0; i < 32; i++) {
                int eachFlag = 1 << i;
                if ((categoriesToInstall & eachFlag) != 0) {
                    AssetCategories each = AssetCategoriesHelper.assetCategoryByValue(eachFlag);
                    if (each != null) {
                        if (!DMPUpdateHelper.hasDownloadedZippedAssetForContentId(each.getName(), contentId)) {
                            haveDownloadedEverything = false;
                            break;
                        }
                    }
                }
            }
        }

        // Also reached when the scan was skipped because no category is pending, so the chain ends
        // with a single all-complete event.
        if (haveDownloadedEverything) {
            UpdateEvents.UpdateAssetsAllZipDownloadComplete completeEvent = new UpdateEvents.UpdateAssetsAllZipDownloadComplete();
            rxBus.send(completeEvent);
            return;
        }

        // This is a special case where we are dealing with caches that were bundled in a cache zip file. We actually have
        // the asset information from the outer cache asset itself but that is pretty much unused. So instead get the asset
        // info from each of the cache entries themselves.
        if (currentCategory == AssetCategories.AssetCategoryCache) {
            // getCurrentCategory returns the cache category only while cacheKeys is non-empty, so
            // the head key is present here.
            if (!cacheKeys.isEmpty()) {
                String key = cacheKeys.get(0);

                DMPUpdatesResponse.Asset cache = cachesMap.get(key);
                urlToDownload = cache.location;
                checksum = cache.checksum;
            }
        } else {
            // currentCategory was taken from assetsMap's own keys, so this lookup finds an entry.
            DMPUpdatesResponse.Asset asset = assetsMap.get(currentCategory);
            urlToDownload = asset.location;
            checksum = asset.checksum;
        }

        // A retry calls back in here from the old downloader's callback, so any live downloader is
        // killed before it is replaced.
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }

        // Both names come from the URL's hash code. A hash of -12345, for example, gives
        // "-12345.sentinel" in the category folder and a zip named "-12345" in the database
        // folder.
        outputSentinelFile = new File(storageHelper.getCategoryFolderForContentId(contentId, currentCategory),
                urlToDownload.hashCode() + ".sentinel"); // just a text file to indicate it has been successfully installed
        File outputFile = new File(storageHelper.getDatabaseFolderForContentId(contentId),
                String.valueOf(urlToDownload.hashCode()));

        // An existing sentinel skips the download entirely. The else branch still reports an unzip
        // as complete, marks the category and moves on.
        if (!outputSentinelFile.exists()) {
            downloader = new Downloader(urlToDownload, outputFile, new Downloader.DownloadProgressReport() {
                @Override
                public void reportProgress(long loadedSize_, long totalSize_) {
                    setLoadedSize(loadedSize_);
                    setTotalSize(totalSize_);
                    // Sizes are stored right away, but the event is posted through handler so it
                    // is sent on that handler's thread.
                    handler.post(() -> sendProgress());
                }

                @Override
                public void complete() {
                    isRunning = false;

                    // A null checksum skips the check. If reading the file throws, the flag stays
                    // true and the download takes the failure branch.
                    boolean checksumFailed = (checksum != null);
                    String found = "";

                    if (checksumFailed) {
                        try {
                            found = FMSUtils.fmsMD5Sum(new FileInputStream(outputFile));
                            checksumFailed = found.equalsIgnoreCase(checksum) == false;
                        } catch (Exception e) {
                            // Swallow
                        }
                    }

                    if (!checksumFailed) {
                        // OK! Unzip
                        handler.post(() -> {
                            startUnzipAssets(outputFile);
                            UpdateEvents.UpdateAssetsZipDownloadComplete completeEvent = new UpdateEvents.UpdateAssetsZipDownloadComplete();
                            rxBus.send(completeEvent);
                        });
                    } else {
                        // Checksum failed. NOT OK!
                        FMSLog.v("DMPAsset zip download failed checksum. We were given " + checksum + " but calculated " + found);
                        // A checksum mismatch is not retried, and startNextDownload is not called
                        // again, so the chain stops here.
                        rxBus.send(new UpdateEvents.UpdateAssetsZipDownloadError());
                    }
                }

                @Override
                public void throwException(final Exception e) {
                    setLoadedSize(0);
                    setTotalSize(0);

                    // Download exceptions are retried with a higher count after at most one
                    // offline pause. Once the count passes MAX_RETRY, the download is stopped and
                    // the exception is sent in the error event.
                    if (retryCount > MAX_RETRY) {
                        stopDownload();
                        handler.post(() -> {
                            UpdateEvents.UpdateAssetsZipDownloadError errorEvent = new UpdateEvents.UpdateAssetsZipDownloadError();
                            errorEvent.exception = e;
                            rxBus.send(errorEvent);
                        });
                    } else {
                        waitForConnection();
                        startNextDownload(retryCount + 1);
                    }
                }
            }, okHttpClient, -1);

            isRunning = true;
            downloader.start();
            rxBus.send(new UpdateEvents.UpdateAssetsZipDownloadStart());
        } else {
            UpdateEvents.UpdateAssetsUnzipComplete completeEvent = new UpdateEvents.UpdateAssetsUnzipComplete();
            rxBus.send(completeEvent);
            updateInstalledAssetCategories();
            // Retry count restarts at 0 for the next category.
            startNextDownload(0); // Start the next downloading
        }
    }

    /**
     * EnumMap keys iterate in enum declaration order, so categories install in that order. The
     * cache category is chosen only after every asset category is done.
     */
    private AssetCategories getCurrentCategory(){
        EnumMap<AssetCategories, DMPUpdatesResponse.Asset> updatedAssetMap = assetsMap;
        AssetCategories retval = null;

        for(AssetCategories category: updatedAssetMap.keySet()){
            if(isNeedInstallCategory(category)) {
                retval = category;
                break;
            }
        }

        if (retval == null && !cacheKeys.isEmpty() && isNeedInstallCategory(AssetCategories.AssetCategoryCache)) {
            retval = AssetCategories.AssetCategoryCache;
        }

        return retval;
    }

    /**
     * A category is needed only if the flags for the new operating mode include it and it is not
     * yet marked downloaded for this content id.
     */
    private boolean isNeedInstallCategory(AssetCategories assetCategory){
        boolean retval = false;
        boolean neededByMatchingOperatingMode = false;
        boolean notAlreadyDownloaded = false;

        int operatingMode = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());

        AssetCategoriesHelper helper = AssetCategoriesHelper.forOperatingMode(operatingMode);

        neededByMatchingOperatingMode = helper.isFlagSet(assetCategory);

        notAlreadyDownloaded = !DMPUpdateHelper.hasDownloadedZippedAssetForContentId(assetCategory.getName(), contentId);

        retval = neededByMatchingOperatingMode && notAlreadyDownloaded;

        return retval;
    }

    /**
     * For caches, each call drops the head key and marks the cache category done only when the
     * last key goes. With three keys, the first two calls return early and the third marks it.
     */
    private void updateInstalledAssetCategories() {
        if (currentCategory == AssetCategories.AssetCategoryCache) {
            if (!cacheKeys.isEmpty()) {
                cacheKeys.remove(0);
            }
            if (!cacheKeys.isEmpty()) {
                return;
            }
        }
        DMPUpdateHelper.didDownloadZippedAssetForContentId(currentCategory.getName(), contentId);
    }

    private void sendProgress() {
        UpdateEvents.UpdateAssetsZipDownloadProgress progressEvent = new UpdateEvents.UpdateAssetsZipDownloadProgress();
        // The part index is currentCategoryInt out of the fixed total number of parts for the
        // initial download.
        progressEvent.downloadProgressEvent =
                new DownloadProgressEvent(getLoadedSize(), getTotalSize(), currentCategoryInt,
                        DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload() );

        rxBus.send(progressEvent);
    }

    /**
     * Sets up two streams: one extracts on a new thread, the other polls the zip's progress
     * monitor on an io thread. Both deliver on the main thread.
     */
    private void startUnzipAssets(final File fileZip){
        rxBus.send(new UpdateEvents.UpdateAssetsUnzipStart());

        // Categories that show progress count as an extra part, so their unzip stage has its own
        // index in progress events.
        if (currentCategory.isItCategoryShowsProgress()) {
            currentCategoryInt++;
        }

        final File assetsDestinationFolder = storageHelper.getCategoryFolderForContentId(contentId, currentCategory);
        final File assetsTempFolder = storageHelper.getDatabaseFolderForContentId(contentId);

        FMSLog.v("AssetsZipDownloadManager::startUnzipAssets() -> " + assetsDestinationFolder.getAbsolutePath());

        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(fileZip);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ZipFile finalZipFile = zipFile;

        Observable.just(zipFile)
                .doOnNext(new Action1<ZipFile>() {
                    @Override
                    public void call(ZipFile zipFile1) {
                        try {
                            // Extracts into the database folder. If the archive held a top-level
                            // content directory, that directory is renamed to become the category
                            // folder.
                            zipFile1.extractAll(assetsTempFolder.getAbsolutePath());
                            File contentFolderExtracted = new File(assetsTempFolder, "/content");
                            if (contentFolderExtracted.exists()) {
                                contentFolderExtracted.renameTo(assetsDestinationFolder);
                            }
                        } catch (ZipException e) {
                            e.printStackTrace();
                            // Wrapping the ZipException routes it to onError below, which sends a
                            // download error event.
                            throw new RuntimeException(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ZipFile>(){
                    @Override
                    public void onCompleted() {
                        // Unsubscribing ends the polling loop started below.
                        subscriberUnZip.unsubscribe();
                        // The zip is deleted before the sentinel is written. From then on, later
                        // passes skip this URL through the sentinel check.
                        fileZip.delete();

                        try {
                            outputSentinelFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        isRunning = false;

                        UpdateEvents.UpdateAssetsUnzipComplete completeEvent = new UpdateEvents.UpdateAssetsUnzipComplete();
                        rxBus.send(completeEvent);
                        updateInstalledAssetCategories();

                        startNextDownload(0); // start the next downloading
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriberUnZip.unsubscribe();
                        e.printStackTrace();

                        UpdateEvents.UpdateAssetsZipDownloadError errorEvent = new UpdateEvents.UpdateAssetsZipDownloadError();
                        errorEvent.exception = (Exception) e;
                        rxBus.send(errorEvent);
                    }

                    @Override
                    public void onNext(ZipFile zipFile1 ) {
                        // Don't need
                    }
                });

        // subscriberUnZip is assigned only after this subscribe call returns. The poller reads the
        // percent-done every 200 ms, and the total is set to 100 so loaded over total is the
        // percentage.
        subscriberUnZip = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                final ProgressMonitor progressMonitor = finalZipFile.getProgressMonitor();
                setLoadedSize(0);
                setTotalSize(100);

                // The loop only ends on unsubscribe, which comes from either unzip callback or
                // from stopDownload.
                while (true) {
                    if (subscriber.isUnsubscribed()) {
                        break;
                    }

                    subscriber.onNext(progressMonitor.getPercentDone());

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) { /* ignore */ }
                }

                if (subscriber.isUnsubscribed()) {
                    // Only reached after an unsubscribe, so any extraction still running is
                    // cancelled.
                    progressMonitor.cancelAllTasks();
                }

                subscriber.onCompleted();
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();

                        UpdateEvents.UpdateAssetsZipDownloadError errorEvent = new UpdateEvents.UpdateAssetsZipDownloadError();
                        errorEvent.exception = (Exception) e;
                        rxBus.send(errorEvent);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        setLoadedSize(integer);
                        // The loaded size is always updated, but only categories that show
                        // progress send unzip progress events.
                        if (currentCategory.isItCategoryShowsProgress()) {

                            UpdateEvents.UpdateAssetsUnzipProgress progressEvent = new UpdateEvents.UpdateAssetsUnzipProgress();
                            progressEvent.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize(),
                                    currentCategoryInt, DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload() );

                            rxBus.send(progressEvent);
                        }
                    }
                });
    }

    @Override
    public void stopDownload(){
        if(downloader != null && downloader.isAlive()) {
            downloader.kill();
        }

        if(subscriberUnZip != null){
            subscriberUnZip.unsubscribe();
        }

        isRunning = false;
    }

    @Override
    public void sendCurrentProgressDownload() {
        if (isRunning) {
            sendProgress();
        }
    }

    /**
     * Sleeps at most once, for one second, and only when offline and the thread is not
     * interrupted. The retry then runs whether or not the connection came back.
     */
    private void waitForConnection() {
        // Pause once before retrying while offline
        if (!FMSUtils.isOnline() && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
