/*
 * Downloads a single changes database file, checks its MD5 when a checksum is given, and swaps it
 * in as changes.db in the content's database folder. Failed downloads are retried through
 * startNextDownload with a rising count. The previous changes.db is renamed aside first, put back
 * if the new file cannot be moved into place, and deleted only after the swap succeeds. Start,
 * progress, completion and errors are sent on rxBus, some of them through handler.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;

import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public class ChangesDatabaseDownloadManager extends DownloadManager {
    /**
     * Failure with counts 0 through 10 retries and failure at 11 gives up, so there are up to
     * twelve attempts.
     */
    private int MAX_RETRY = 10;

    File outputFile;
    String urlToDownload;
    String checksum;
    Context mContext;

    OkHttpClient okHttpClient = DMPModule.getInstance().provideOkHttpClient();

    private Downloader downloader;

    public ChangesDatabaseDownloadManager(Context context, String contentId, String urlToDownload, File outputFile, String checksum){
        super(contentId);
        mContext = context;

        this.urlToDownload = urlToDownload;
        this.outputFile = outputFile;
        this.checksum = checksum;
    }

    @Override
    public void startDownload() {
        startNextDownload(0);
    }

    /**
     * Each retry builds a fresh Downloader for the same URL and output file after killing any live
     * one.
     */
    private void startNextDownload(final int retryCount) {
        if(downloader != null && downloader.isAlive()) {
            downloader.kill();

        }

        downloader = new Downloader(urlToDownload, outputFile, new Downloader.DownloadProgressReport() {
            @Override
            public void reportProgress(final long loadedSize_, final long totalSize_) {
                setLoadedSize(loadedSize_);
                setTotalSize(totalSize_);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendProgress();
                    }
                });
            }

            @Override
            public void complete() {
                isRunning = false;

                // With no checksum, the check is skipped. An exception while reading the file
                // keeps the flag true, so it counts as a mismatch.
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
                    File changesDbFile = new File(storageHelper.getDatabaseFolderForContentId(contentId), "changes.db");
                    // The old file gets a name made from the current time in milliseconds, so it
                    // will not collide with an earlier leftover. movedOld stays false when no
                    // changes.db existed yet.
                    File deletableFile = new File(storageHelper.getDatabaseFolderForContentId(contentId),
                            "delete" + Calendar.getInstance().getTimeInMillis());
                    boolean movedOld = changesDbFile.renameTo(deletableFile);

                    File newFile = new File(storageHelper.getDatabaseFolderForContentId(contentId), "changes.db");
                    // If the new file cannot take the name, the old database is renamed back so
                    // changes.db still exists, and an error is sent.
                    if (!outputFile.renameTo(newFile)) {
                        if (movedOld) {
                            deletableFile.renameTo(newFile);
                        }
                        FMSLog.v("Changes database could not be moved into place.");
                        rxBus.send(new UpdateEvents.UpdateChangesDownloadError());
                        return;
                    }

                    // The old copy is deleted only once the new file holds the name.
                    deletableFile.delete();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UpdateEvents.UpdateChangesDownloadComplete completeEvent = new UpdateEvents.UpdateChangesDownloadComplete();
                            completeEvent.outputFile = outputFile;
                            rxBus.send(completeEvent);
                        }
                    });

                } else {
                    // Checksum failed. NOT OK!
                    FMSLog.v("Changes database download failed checksum. We were given " + checksum + " but calculated " + found);
                    // A checksum mismatch sends an error and does not retry.
                    rxBus.send(new UpdateEvents.UpdateChangesDownloadError());
                }
            }

            @Override
            public void throwException(final Exception e) {
                setLoadedSize(0);
                setTotalSize(0);

                if (retryCount > MAX_RETRY) {
                    stopDownload();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UpdateEvents.UpdateChangesDownloadError errorEvent = new UpdateEvents.UpdateChangesDownloadError();
                            errorEvent.exception = e;
                            rxBus.send(errorEvent);
                        }
                    });

                } else {
                    waitForConnection();
                    startNextDownload(retryCount + 1);
                }
            }
        }, okHttpClient, -1);

        isRunning = true;

        rxBus.send(new UpdateEvents.UpdateDBDownloadStart());
        downloader.start();
    }

    private void sendProgress() {
        UpdateEvents.UpdateChangesDownloadProgress progressEvent = new UpdateEvents.UpdateChangesDownloadProgress();
        // Passes the total part count as both index and total, so this download shows as the final
        // part.
        progressEvent.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize(),
                DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload(), DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload());

        rxBus.send(progressEvent);
    }

    @Override
    public void stopDownload(){
        if(downloader != null && downloader.isAlive()) {
            downloader.kill();
        }

        isRunning = false;
    }

    @Override
    public void sendCurrentProgressDownload() {
        if (isRunning == true) {
            UpdateEvents.UpdateChangesDownloadProgress progressEvent = new UpdateEvents.UpdateChangesDownloadProgress();
            // This event carries only sizes, with no part index or total.
            progressEvent.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize());
            rxBus.send(progressEvent);
        }
    }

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
