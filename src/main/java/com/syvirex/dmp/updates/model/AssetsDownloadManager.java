/*
 * Downloads every not-yet-installed asset of one content item whose category is enabled for the
 * stored operating mode, one at a time, on an AsyncTask run on the thread pool. The task first
 * sums the sizes of the selected assets into the total, then calls callStartDownloadAsset for
 * each, which resolves target paths, checks free space, runs an AssetDownloader, unzips archive
 * assets, retries transient network errors and sets each asset's finished flag. After a full pass
 * the flags are written back through dbHelper. Progress, completion and errors are published as
 * rxBus events. A fatal error or stopDownload cancels the task and resets the counters.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;
import android.os.AsyncTask;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class AssetsDownloadManager extends DownloadManager {

    Context mContext;
    OkHttpClient okHttpClient;
    DMPDatabaseHelper dbHelper;
    DMPIntPreference newOperatingMode;
    DownloadAssets taskDownloadAssets;
    String baseUrl;

    /**
     * Retries per asset; since attempts are counted from 0 and retried while below this value, one
     * asset gets at most 11 attempts.
     */
    private int MAX_RETRY = 10;

    public AssetsDownloadManager(Context context, String contentId) {
        super(contentId);

        // The database helper and base URL are resolved once per manager, so a later change to the
        // content's base URL needs a new manager.
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);

        //initialize DI dependencies
        DMPModule dmpModule = DMPModule.getInstance();
        DMPDataModule dmpDataModule = DMPDataModule.getInstance();
        okHttpClient = dmpModule.provideOkHttpClient();
        newOperatingMode = dmpDataModule.provideNewOperatingMode();
        mContext = context;
        baseUrl = dbHelper.getBaseUrl();

    }

    @Override
    public void startDownload() {

        // Restarting cancels any earlier task with interruption before launching a new one, so two
        // passes do not run at once.
        if (taskDownloadAssets != null) {
            taskDownloadAssets.cancel(true);
        }
        taskDownloadAssets = new DownloadAssets();
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting behind them on the serial default.
        taskDownloadAssets.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    class DownloadAssets extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before any background work, so subscribers see the start
            // event first.
            rxBus.send(new UpdateEvents.UpdateAssetsDownloadStart());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // Counters are reset for each pass; isRunning is set here on the worker thread rather
            // than in startDownload.
            setLoadedSize(0);
            setTotalSize(0);
            isRunning = true;

            List<DMPAsset> assets = dbHelper.getAllAssetsNotInstalled();
            if (assets != null) {
                // First pass only sizes the work; for example, assets of 5 MB and 3 MB with the
                // second in a disabled category give a total of 5 MB.
                for (DMPAsset asset : assets) {

                    if (!isCategoryExistAndNeedDownload(asset)) continue;
                    setTotalSize(getTotalSize() + asset.getSize());
                }

                for (DMPAsset asset : assets) {

                    if (!isCategoryExistAndNeedDownload(asset)) continue;
                    // Cancellation is checked only between assets; returning early skips
                    // updateAssetDownloaded, so flags set earlier in this pass are not persisted.
                    if (isCancelled()) {
                        return null;
                    }
                    // False means a fatal error was already reported and stopDownload already
                    // called, so the pass ends here.
                    if (!callStartDownloadAsset(asset, 0)) {
                        return null;
                    }

                }

                // Persists the finished flags set on the asset objects during this pass.
                dbHelper.updateAssetDownloaded(assets);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clears the running flag so the service builds a fresh manager on the next start
            // request; the completion event is withheld for a cancelled task.
            isRunning = false;
            if (!isCancelled()) {
                rxBus.send(new UpdateEvents.UpdateAssetsDownloadComplete());
            }
        }

    }

    /**
     * Downloads one asset and returns false only on a fatal error. An uncategorized asset is
     * fetched as an archive into the database folder and extracted, with a sentinel file in the
     * category folder as its check file; any other asset is fetched straight into its category
     * folder and is its own check file. The URL is baseUrl plus category name, slash and asset id,
     * so category "fonts" and id "a1" give baseUrl followed by "fonts/a1". The category is
     * non-null here because the caller filters on isCategoryExistAndNeedDownload first.
     */
    public boolean callStartDownloadAsset(DMPAsset assets, int countAttempt) {

        AssetCategories assetCategory = AssetCategoriesHelper.assetCategoryByValue(assets.getCategory());
        boolean isAssetUncategorized = !AssetCategoriesHelper.isCategoryCheckedByName(assetCategory);

        String assetUrl = baseUrl + assetCategory.getName() + "/" + assets.getAssetId();
        File outFile;
        File outFolder;
        File checkFile;
        File categoriesDirectory = storageHelper.getCategoryFolderForContentId(contentId, assetCategory);

        if (isAssetUncategorized) {
            outFolder = storageHelper.getDatabaseFolderForContentId(contentId);
            outFile = new File(outFolder, assets.getAssetId());
            checkFile = new File(categoriesDirectory, assets.getAssetId() + ".sentinel");
        } else {
            outFolder = categoriesDirectory;
            outFile = new File(categoriesDirectory, assets.getAssetId());
            checkFile = outFile;
        }

        // An asset id that resolves outside its folder is not downloaded; its size still counts as
        // loaded so progress can reach the total, it is flagged unfinished and the batch
        // continues.
        if (!isInsideFolder(outFolder, outFile) || !isInsideFolder(categoriesDirectory, checkFile)) {
            FMSLog.i("Asset path outside of content folder: " + assets.getAssetId());
            setLoadedSize(getLoadedSize() + assets.getSize());
            assets.setDidFinishDownload(0);
            return true;
        }

        AssetDownloader assetDownloader = new AssetDownloader(assets, assetUrl, outFile, okHttpClient);

        // On a retry the check file is deleted so the asset is fetched again rather than taken as
        // present.
        if (countAttempt > 0) checkFile.delete();
        if (!checkFile.exists()) {

            // Empties the category folder before fetching an archive, so the extracted content
            // replaces it.
            if (isAssetUncategorized) {
                categoriesDirectory.mkdirs();
                FMSFile.deleteFiles(categoriesDirectory);
            }

            // Requires twice the asset size free; the error carries the bytes still to load, total
            // minus loaded.
            if (!storageHelper.isSpaceAvailable(assetDownloader.getAssets().getSize() * 2)) {
                downloadProgressReport.onError(new InsufficientStorageException(getTotalSize() - getLoadedSize()));
                stopDownload();
                return false;
            }

            assetDownloader.loadInBackground();
        }

        // Size is added before the outcome is known; the retry path subtracts it again, so a 4 MB
        // asset that times out adds 4 and removes 4 before the next attempt.
        setLoadedSize(getLoadedSize() + assetDownloader.getAssets().getSize());
        boolean isUnzipped = true;
        // state 2: the asset was downloaded successfully
        if (isAssetUncategorized && assetDownloader.getState() == 2) {
            isUnzipped = unZipAssetItem(assetDownloader, categoriesDirectory);
        }

        if (assetDownloader.getState() == 2 && isUnzipped) {
            assetDownloader.getAssets().setDidFinishDownload(1);
        } else {
            // A server response error is only logged; the asset is flagged unfinished and the
            // batch goes on.
            if (assetDownloader.e instanceof ResourceDownloadException) {
                FMSLog.i("Asset download exception: " + ((ResourceDownloadException) assetDownloader.e).responseCode + " Asset: " + assetUrl);
            } else if (assetDownloader.e instanceof IOException) {
                // Timeout, interruption and unknown-host errors are retried after
                // waitForConnection until MAX_RETRY; any other IOException, or a transient one
                // past the limit, reports the error and stops the whole pass.
                if (assetDownloader.e instanceof TimeoutException || assetDownloader.e instanceof SocketTimeoutException || assetDownloader.e instanceof InterruptedIOException || assetDownloader.e instanceof UnknownHostException) {
                    if (countAttempt < MAX_RETRY) {
                        waitForConnection();
                        setLoadedSize(getLoadedSize() - assetDownloader.getAssets().getSize());
                        return callStartDownloadAsset(assets, ++countAttempt);
                    }
                }
                downloadProgressReport.onError(assetDownloader.e);
                stopDownload();
                return false;
            }
            // Other failures, such as a refused or failed extraction, flag the asset unfinished
            // without stopping the pass.
            assetDownloader.getAssets().setDidFinishDownload(0);
        }

        if (Thread.currentThread().isAlive()) {
            downloadProgressReport.onNext(assetDownloader.getAssets());
        }

        return true;
    }

    /**
     * Both callbacks post to handler, so events leave from the handler's thread and carry the
     * counters as they stand when the runnable runs, not when it was posted.
     */
    DownloadItemAssetProgress downloadProgressReport = new DownloadItemAssetProgress() {
        int progress = 0;

        @Override
        public void onNext(DMPAsset assets) {
            handler.post(() -> {
                UpdateEvents.UpdateAssetsDownloadProgress event = new UpdateEvents.UpdateAssetsDownloadProgress();
                event.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize());
                rxBus.send(event);
            });
        }

        @Override
        public void onError(final Exception e) {
            handler.post(() -> {
                UpdateEvents.UpdateAssetsDownloadError event = new UpdateEvents.UpdateAssetsDownloadError();
                event.exception = e;
                rxBus.send(event);
            });
        }
    };

    public interface DownloadItemAssetProgress {

        /**
         * Callback used after an complete of download an asset item.
         */
        void onNext(DMPAsset assets);

        void onError(Exception e);

    }

    /**
     * Unknown categories are skipped; otherwise the flag set for the operating mode stored in the
     * newOperatingMode preference decides whether the asset is downloaded.
     */
    private boolean isCategoryExistAndNeedDownload(DMPAsset asset) {

        AssetCategories assetCategory = AssetCategoriesHelper.assetCategoryByValue(asset.getCategory());
        if (assetCategory == null) return false;

        int dmpOperatingMode = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());
        AssetCategoriesHelper assetCategoriesHelper = AssetCategoriesHelper.forOperatingMode(dmpOperatingMode);

        return assetCategoriesHelper.isFlagSet(assetCategory);
    }

    /**
     * Checks every entry name before extracting anything, so one entry that resolves outside the
     * database folder leaves nothing extracted and returns false. After extraction the "content"
     * folder is renamed to the category directory and the archive deleted; a ZipException also
     * returns false.
     */
    private boolean unZipAssetItem(AssetDownloader assetDownloader, File categoriesDirectory) {
        try {
            File file = assetDownloader.getOutFile();
            ZipFile zipFile = new ZipFile(file);
            File destination = storageHelper.getDatabaseFolderForContentId(contentId);
            List headers = zipFile.getFileHeaders();
            if (headers != null) {
                for (Object header : headers) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isInsideFolder(destination, new File(destination, entryName))) {
                        FMSLog.i("Archive entry outside of content folder: " + entryName);
                        return false;
                    }
                }
            }
            zipFile.extractAll(destination.getAbsolutePath());
            File contentFile = new File(storageHelper.getDatabaseFolderForContentId(contentId), "content");
            contentFile.renameTo(categoriesDirectory);
            file.delete();
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links; the separator suffix keeps a
     * sibling such as base "c10" from matching base "c1". A path that cannot be resolved counts as
     * outside.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Also called from the worker thread on a fatal error, where it cancels the task it runs in;
     * counters go to 0 so later progress requests report nothing.
     */
    @Override
    public void stopDownload() {
        isRunning = false;
        setTotalSize(0);
        setLoadedSize(0);
        if (taskDownloadAssets != null) {
            taskDownloadAssets.cancel(true);
        }
    }

    @Override
    public void sendCurrentProgressDownload() {
        if (isRunning) {
            UpdateEvents.UpdateAssetsDownloadProgress event = new UpdateEvents.UpdateAssetsDownloadProgress();
            event.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize());
            rxBus.send(event);
        }
    }

    /**
     * Waits at most one second, once, and only when offline; an interrupt during the sleep is
     * caught and the retry proceeds.
     */
    private void waitForConnection() {
        if (!FMSUtils.isOnline() && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
