/*
 * Downloads an incremental update file for one content id, checks it against an optional MD5 sum,
 * and installs it as the file named incremental in that content's database folder. startDownload
 * creates a single Downloader whose callbacks store progress in the inherited sizes and post
 * events through handler to rxBus. There is no retry: any exception stops the download and sends
 * an error event.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;

import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

/**
 * Downloads an incremental database update for a content id into its database folder.
 */
public class IncrementalDatabaseDownloadManager extends DownloadManager {

    String urlToDownload;
    File outputFile;
    String checksum;
    private Downloader downloader;
    OkHttpClient okHttpClient = DMPModule.getInstance().provideOkHttpClient();


    public IncrementalDatabaseDownloadManager(Context context, String urlToDownload, File outputFile, String checksum, String contentId) {
        super(contentId);
        this.urlToDownload = urlToDownload;
        this.outputFile = outputFile;
        this.checksum = checksum;
    }

    @Override
    public void startDownload() {
        // A previous download that is still running is only flagged to stop, and the new one
        // starts at once without waiting for it to end.
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        downloader = new Downloader(urlToDownload, outputFile, new Downloader.DownloadProgressReport() {
            @Override
            public void reportProgress(final long loaded, final long total) {
                setLoadedSize(loaded);
                setTotalSize(total);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateEvents.UpdateIncrementalDownloadProgress event = new UpdateEvents.UpdateIncrementalDownloadProgress();
                        // The posted event uses the loaded and total values captured by this
                        // callback, not the stored sizes as they are when the runnable runs.
                        event.downloadProgressEvent = new DownloadProgressEvent(loaded, total, 1, 3);
                        rxBus.send(event);
                    }
                });
            }

            @Override
            public void complete() {
                isRunning = false;
                boolean checksumFailed = false;
                String calculatedSum = "";
                // A null checksum counts as a pass; when a checksum is given, a failure to open or
                // hash the file leaves the check failed.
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
                    File dbFolder = storageHelper.getDatabaseFolderForContentId(contentId);
                    File installFile = new File(dbFolder, "incremental");
                    // The millisecond timestamp in the name sets this temporary file apart from
                    // others made earlier.
                    File deleteFile = new File(dbFolder, "delete" + Calendar.getInstance().getTimeInMillis());

                    // The current install file is moved aside first, so the new file can take the
                    // name incremental; only after that is the old copy deleted.
                    installFile.renameTo(deleteFile);
                    outputFile.renameTo(new File(dbFolder, "incremental"));
                    deleteFile.delete();
                    handler.post(()->{

                        UpdateEvents.UpdateIncrementalDownloadComplete event = new UpdateEvents.UpdateIncrementalDownloadComplete();
                        event.outputFile = new File(dbFolder, "incremental");
                        rxBus.send(event);
                    });
                } else {
                    FMSLog.v("Incremental database download failed checksum. We were given " + checksum +
                            " but calculated " + calculatedSum);
                    // Unlike the success event, this error is sent directly from the download
                    // thread rather than posted to handler.
                    rxBus.send(new UpdateEvents.UpdateIncrementalDownloadError());
                }
            }

            @Override
            public void throwException(final Exception e) {
                setLoadedSize(0);
                setTotalSize(0);
                // The first failure ends the download, with no retry.
                stopDownload();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateEvents.UpdateIncrementalDownloadError event = new UpdateEvents.UpdateIncrementalDownloadError();
                        event.exception = e;
                        rxBus.send(event);
                    }
                });
            }
        }, okHttpClient, -1);
        // isRunning is set before the thread starts, so sendCurrentProgressDownload reports from
        // the moment the download begins.
        isRunning = true;
        downloader.start();

    }

    @Override
    public void stopDownload() {
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        isRunning = false;
    }

    @Override
    public void sendCurrentProgressDownload() {
        if(isRunning) {
            UpdateEvents.UpdateIncrementalDownloadProgress progressEvent = new UpdateEvents.UpdateIncrementalDownloadProgress();
            progressEvent.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize());
            rxBus.send(progressEvent);
        }
    }
}
