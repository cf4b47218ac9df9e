/*
 * Downloads a set of on-demand assets into per-category cache folders and reports progress through
 * the notification center. startDownload replaces any earlier worker thread. When online, a
 * DownloadAssetsThread builds one download per uncached asset and hands them as a single batch to
 * the shared download manager. When offline, a WaitForConnectionThread polls connectivity and
 * calls startDownload again once online. setItemsForDownload must be called first, since the
 * thread reads the map when it runs.
 */
package com.syvirex.dmp.updates.model;

import android.net.Uri;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.fmslib.FMSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DMPOnDemandAssetsDownloader {

    private final FMSNotificationCenter notificationCenter;
    private final DMPStorageHelper storageHelper;
    private DownloadAssetsThread downloadAssetsThread;
    private WaitForConnectionThread waitForConnectionThread;
    private long totalSize;
    private long loadedSize;
    /**
     * Maps a document id to its asset; that id is echoed back in each per-asset progress event.
     */
    HashMap<Integer, DMPAsset> itemsForDownload;

    String baseUrl;

    /**
     * True only while DownloadAssetsThread is queuing downloads, not while the queued downloads
     * themselves run.
     */
    public boolean isRunning;

    public DMPOnDemandAssetsDownloader(String contentId) {
        this.notificationCenter = FMSNotificationCenter.getInstance();
        this.storageHelper = DMPStorageHelper.getInstance();

        DMPDatabaseHelper dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        baseUrl = dbHelper.getBaseUrl();
    }

    public void startDownload() {
        // Any earlier worker thread is cancelled before a new one starts; the threads below check
        // isCancelled between assets or between polls.
        if (downloadAssetsThread != null) {
            downloadAssetsThread.cancel();
        }
        if (waitForConnectionThread != null) {
            waitForConnectionThread.cancel();
        }

        if (FMSUtils.isOnline()) {
            downloadAssetsThread = new DownloadAssetsThread();
            downloadAssetsThread.start();
        } else {
            waitForConnectionThread = new WaitForConnectionThread();
            waitForConnectionThread.start();
        }
    }

    /**
     * Builds but does not start a download for one asset. Returns null when the category is
     * unknown, the file is already cached or space is short. The destination is the category cache
     * folder plus assetId, and the source is baseUrl/categoryName/assetId.
     */
    public FMSDownloadManager.FMSDownload callStartDownloadAsset(Integer idInDoc, DMPAsset asset) {
        AssetCategories assetCategories = AssetCategoriesHelper.assetCategoryByValue(asset.getCategory());

        if (assetCategories == null) {
            return null;
        }

        String filename = asset.getAssetId();
        File cacheDir = storageHelper.getCachedCategoryFolder(assetCategories);
        cacheDir.mkdirs();
        File cacheFile = new File(cacheDir, filename);
        Uri destFileUri = Uri.fromFile(cacheFile);
        Uri.Builder b = Uri.parse(baseUrl).buildUpon();
        b.appendPath(assetCategories.getName());
        b.appendPath(filename);
        Uri sourceFileUri = b.build();

        // already cached assets need no download
        if (!cacheFile.exists()) {
            // Space is checked against this asset's size alone. If it is short, the error carries
            // the bytes still outstanding for the batch, e.g. totalSize 500 and loadedSize 200
            // give 300; cached assets never add to loadedSize, so this counts them as outstanding.
            if (storageHelper.isSpaceAvailable(asset.getSize())) {

                FMSDownloadManager.FMSDownload download = new FMSDownloadManager.FMSDownload(
                        sourceFileUri,
                        destFileUri,
                        3,
                        null,
                        new FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler() {

                            @Override
                            public void completionHandler() {
                                // When each download completes, the callback adds the asset's full
                                // size and posts a per-asset progress event with its document id.
                                setLoadedSize(getLoadedSize() + asset.getSize());
                                UpdateEvents.UpdateOnDemandAssetsDownloadProgress progress =
                                        new UpdateEvents.UpdateOnDemandAssetsDownloadProgress();
                                progress.idInDoc = idInDoc;
                                progress.assets = asset;
                                notificationCenter.postNotification(progress);
                            }

                            @Override
                            public void downloadedHandler() {
                            }

                            @Override
                            public void exceptionHandler(Exception e) {
                                // Download failures are posted as a general UpdateError, not as
                                // the on-demand error event used for a storage shortage.
                                FMSNotificationCenter.getInstance().postNotification(new UpdateEvents.UpdateError(e));
                            }

                            @Override
                            public void progressHandler(long bytesLoaded, long bytesTotal) {
                            }
                        }
                );
                return download;
            } else {
                UpdateEvents.UpdateOnDemandAssetsDownloadError event = new UpdateEvents.UpdateOnDemandAssetsDownloadError();
                event.exception = new InsufficientStorageException(getTotalSize() - getLoadedSize());
                notificationCenter.postNotification(event);
            }
        }

        return null;
    }

    public void stopDownload() {
        // Resets the counters and cancels the worker threads; downloads already handed to the
        // shared download manager are not cancelled here.
        isRunning = false;

        setTotalSize(0);
        setLoadedSize(0);

        if (downloadAssetsThread != null) {
            downloadAssetsThread.cancel();
        }
        if (waitForConnectionThread != null) {
            waitForConnectionThread.cancel();
        }
    }

    private synchronized long getLoadedSize() {
        return loadedSize;
    }

    private synchronized void setLoadedSize(long loadedSize) {
        this.loadedSize = loadedSize;
    }

    private long getTotalSize() {
        return totalSize;
    }

    private void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setItemsForDownload(HashMap<Integer, DMPAsset> itemsForDownload) {
        this.itemsForDownload = itemsForDownload;
    }

    private class DownloadAssetsThread extends FMSThread {

        @Override
        public void run() {
            notificationCenter.postNotification(new UpdateEvents.UpdateOnDemandAssetsDownloadStart());

            Thread.currentThread().setPriority(java.lang.Thread.NORM_PRIORITY);

            setLoadedSize(0);

            isRunning = true;

            long totalSize = 0L;

            ArrayList<FMSDownloadManager.FMSDownload> downloadList = new ArrayList<>();

            // The map is read once into a local, so a later setItemsForDownload does not affect
            // this run. A null map gives an empty batch, and the complete event is still posted.
            HashMap<Integer, DMPAsset> assets = itemsForDownload;
            if (assets != null) {

                // Sizes of all listed assets, cached or not, are summed up front so the storage
                // error can report a remainder.
                for (DMPAsset asset : assets.values()) {
                    totalSize += asset.getSize();
                }

                setTotalSize(totalSize);

                for (Integer idInDoc : assets.keySet()) {

                    // Cancellation is checked only between assets; on cancel, nothing collected so
                    // far is handed to the download manager.
                    if (isCancelled()) {
                        return;
                    }

                    DMPAsset asset = assets.get(idInDoc);
                    if (asset != null) {
                        FMSDownloadManager.FMSDownload download = callStartDownloadAsset(idInDoc, asset);
                        if (download != null) {
                            downloadList.add(download);
                        }

                    } else {
                        FMSLog.e("DownloadAssetsThread: Asset for id " + idInDoc + " was null");
                    }
                }
            }

            // All collected downloads are handed over in one call, and the complete event follows
            // at once. It marks the end of queuing, not of the downloads, which report through
            // their callbacks.
            FMSDownloadManager.sharedDownloadManager().addDownloads(downloadList);

            isRunning = false;

            if (!isCancelled()) {
                notificationCenter.postNotification(new UpdateEvents.UpdateOnDemandAssetsDownloadComplete());
            }
        }

    }

    private class WaitForConnectionThread extends FMSThread {

        @Override
        public void run() {
            notificationCenter.postNotification(new UpdateEvents.UpdateOnDemandWaitingForConnectionStart());

            Thread.currentThread().setPriority(java.lang.Thread.NORM_PRIORITY);
            // Polls once a second; a cancel during the wait still posts WaitingForConnectionStop
            // before returning.
            while (!FMSUtils.isOnline()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}

                if (isCancelled()) {
                    notificationCenter.postNotification(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());
                    return;
                }
            }

            notificationCenter.postNotification(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());

            // startDownload rechecks connectivity and, if still online, starts a
            // DownloadAssetsThread.
            startDownload();
        }
    }
}
