/*
 * Keeps one issue download running on a background thread: starting a new one interrupts the
 * previous thread. The listener set here is handed to each new runnable, which reports success or
 * failure through iOnDownloadChanged.
 */
package com.zalnolin.jreader.bll;

import android.app.Activity;

import com.zalnolin.jreader.controls.JRIssue;

/**
 * Runs one issue download at a time on its own thread.
 */
public class DownloadFactory {

    public interface iOnDownloadChanged {
        void onDownloadFinished(JRIssue issue);

        void onDownloadError(JRIssue issue);
    }

    public iOnDownloadChanged mDownloadChenged;
    public DownloadThreadRunnable downloadRunnable;
    public Thread downloadThread;

    public void setOnDownloadChangedListener(iOnDownloadChanged listener) {
        mDownloadChenged = listener;
        // Also swaps the listener of the runnable already made, so a download in progress reports
        // to the new listener.
        if (downloadRunnable != null)
            downloadRunnable.mDownloadChenged = listener;
    }

    public void startDownload(Activity activity, JRIssue issue) {
        // Interrupting only sets the thread's flag; the old runnable notices it between chunks and
        // ends through its error path.
        if (downloadThread != null)
            downloadThread.interrupt();
        downloadRunnable = new DownloadThreadRunnable(activity, issue, mDownloadChenged);
        downloadThread = new Thread(downloadRunnable, "DownloadThread");
        downloadThread.start();
    }
}
