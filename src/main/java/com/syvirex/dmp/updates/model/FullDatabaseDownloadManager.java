/*
 * Downloads a full database file for one content id, retries on failure, and replaces that
 * content's database with it once it passes an optional MD5 check. startDownload begins attempt
 * zero, and each attempt builds a fresh Downloader. Its callbacks store loaded and total sizes in
 * inherited fields and post progress through handler to rxBus. On completion the file is hashed,
 * the database helper's session is torn down, the old database is deleted and the download is
 * renamed into its path. Failed attempts retry with a higher count until the count exceeds
 * MAX_RETRY; then the download stops and an error event is sent.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

/**
 * Downloads a full database for a content id and replaces the current database with it.
 */
public class FullDatabaseDownloadManager extends DownloadManager {

    Context mContext;
    String urlToDownload;
    File outputFile;
    String checksum;
    long contentLength;
    private Downloader downloader;
    private int MAX_RETRY = 10;
    DMPDatabaseHelper dbHelper;
    /**
     * These initializers take their values from the module singletons while the object is built,
     * before the constructor body runs.
     */
    DMPLongPreference lastUpdateDateLong = DMPDataModule.getInstance().provideLastUpdateDatePreferences();
    OkHttpClient okHttpClient = DMPModule.getInstance().provideOkHttpClient();


    public FullDatabaseDownloadManager(Context context, String urlToDownload, long contentLength, File outputFile, String checksum, String contentId) {
        super(contentId);
        this.dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        this.mContext = context;
        this.urlToDownload = urlToDownload;
        this.outputFile = outputFile;
        this.checksum = checksum;
        this.contentLength = contentLength;
    }

    @Override
    public void startDownload() {
        FMSLog.v("startDownload: "+contentId);
        startNextDownload(0);
    }

    /**
     * Runs one attempt numbered retryCount; the callbacks capture this count so a failure can pass
     * retryCount + 1 to the next attempt.
     */
    private void startNextDownload(final int retryCount) {
        // When this is called from throwException, the current thread is the failing downloader
        // itself, which is still alive, so it only has its kill flag set as it finishes.
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }

        downloader = new Downloader(urlToDownload, outputFile, new Downloader.DownloadProgressReport() {
            @Override
            public void reportProgress(long loaded, long total) {
                // Fall back to the expected length when the total is unknown.
                long realTotal;
                if (total == -1) {
                    realTotal = contentLength;
                } else {
                    realTotal = total;
                }
                setLoadedSize(loaded);
                setTotalSize(realTotal);
                // The sizes are stored on the download thread, and sendProgress runs later on the
                // handler, so it reads whatever values are current at that time.
                handler.post(()-> sendProgress());
            }

            @Override
            public void complete() {
                isRunning = false;
                boolean checksumFailed = false;
                String calculatedSum = "";
                // A null checksum skips the check and counts as a pass; when a checksum is given,
                // any failure to open or hash the file leaves checksumFailed true.
                if (checksum != null) {
                    checksumFailed = true;
                    try {
                        FileInputStream fis = new FileInputStream(outputFile);
                        calculatedSum = FMSUtils.fmsMD5Sum(fis);
                        checksumFailed = !calculatedSum.equalsIgnoreCase(checksum);
                    } catch (Exception e) {
                    }
                }
                if (!checksumFailed) {
                    FMSLog.v("download complete: "+contentId);
                    lastUpdateDateLong.set(Calendar.getInstance().getTimeInMillis());

                    File fileToDb = dbHelper.getFileToDb();
                    // The helper's session is destroyed before the old database is deleted and the
                    // new file is renamed into the same path; getDatabase is then called to open
                    // the replacement.
                    dbHelper.destroySession();
                    SQLiteDatabase.deleteDatabase(fileToDb);
                    outputFile.renameTo(dbHelper.getFileToDb());
                    dbHelper.getDatabase();

                    handler.post(()->{
                        UpdateEvents.UpdateDBDownloadComplete event = new UpdateEvents.UpdateDBDownloadComplete();
                        event.outputFile = outputFile;
                        rxBus.send(event);
                    });
                } else {

                    FMSLog.v("Full database download failed checksum. We were given " + checksum +
                            " but calculated " + calculatedSum);

                    // Unlike the success event, this error is sent directly from the download
                    // thread rather than posted to handler, and no retry follows.
                    rxBus.send(new UpdateEvents.UpdateDBDownloadError());
                }
            }

            @Override
            public void throwException(final Exception e) {
                setLoadedSize(0);
                setTotalSize(0);

                // With retryCount starting at 0 and MAX_RETRY at 10, a failure in attempts 0 to 10
                // leads to a retry, and a failure in attempt 11 ends the download, for 12 attempts
                // in all.
                if (retryCount > MAX_RETRY) {
                    stopDownload();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UpdateEvents.UpdateDBDownloadError event = new UpdateEvents.UpdateDBDownloadError();
                            event.exception = e;
                            rxBus.send(event);
                        }
                    });
                } else {
                    // The retry starts on the failing downloader's thread, after at most one short
                    // wait.
                    waitForConnection();
                    startNextDownload(retryCount + 1);
                }
            }
        }, okHttpClient, contentLength);
        // A start event is sent for every attempt, including retries.
        isRunning = true;
        rxBus.send(new UpdateEvents.UpdateDBDownloadStart());
        downloader.start();


    }

    private void sendProgress() {
        UpdateEvents.UpdateDBDownloadProgress progressEvent = new UpdateEvents.UpdateDBDownloadProgress();
        // Both part counts are the same value taken from the install progress fragment.
        progressEvent.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize(),
                DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload(),
                DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload());
        rxBus.send(progressEvent);
    }

    @Override
    public void stopDownload(){
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        isRunning = false;
    }


    @Override
    public void sendCurrentProgressDownload(){
        if(isRunning) {
            UpdateEvents.UpdateDBDownloadProgress progressEvent = new UpdateEvents.UpdateDBDownloadProgress();
            progressEvent.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize());
            rxBus.send(progressEvent);
        }
    }


    /**
     * Sleeps one second if the device is offline and the thread is not interrupted; it does not
     * keep polling until the connection returns.
     */
    private void waitForConnection() {
        if (!FMSUtils.isOnline()) {
            if(!Thread.currentThread().isInterrupted()){
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
