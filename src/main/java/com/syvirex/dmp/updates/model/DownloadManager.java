package com.syvirex.dmp.updates.model;

import android.os.Handler;
import android.os.Looper;

import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.rxbus.RxBus;

/**
 * Base of the download managers run by DownloadDBService for one content id: keeps the running state and
 * the loaded and total sizes, posts progress on the main thread and sends events on the RxBus.
 */
public abstract class DownloadManager {
    protected final String contentId;
    protected final RxBus rxBus = RxBus.getInstance();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whatever
     * thread posts it.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
    /**
     * Volatile so a change made on one thread is seen by the others without locking.
     */
    public volatile boolean isRunning;

    private long loadedSize;
    private long totalSize;

    protected DownloadManager(String contentId) {
        this.contentId = contentId;
    }

    public abstract void startDownload();

    public abstract void stopDownload();

    public abstract void sendCurrentProgressDownload();

    /**
     * Each getter and setter is atomic on its own. A loaded and total pair read in two calls may
     * come from different updates.
     */
    protected synchronized long getLoadedSize() {
        return loadedSize;
    }

    protected synchronized void setLoadedSize(long loadedSize) {
        this.loadedSize = loadedSize;
    }

    protected synchronized long getTotalSize() {
        return totalSize;
    }

    protected synchronized void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
