/*
 * Streams an issue's URL into a temporary file in the issue's folder and renames it to the final
 * PDF name only after every byte is written. It then posts success or failure to the listener on
 * the activity's UI thread. Cancellation comes from DownloadFactory interrupting this thread,
 * which the copy loop checks between chunks. An IOException of any kind deletes the temporary file
 * and reports an error.
 */
package com.zalnolin.jreader.bll;

import android.app.Activity;

import com.zalnolin.jreader.controls.JRIssue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an issue's PDF to its cache folder ("uniqueid.pdf"); the file appears only once it is complete.
 */
public class DownloadThreadRunnable implements Runnable {
    private final Activity mActivity;
    private final JRIssue mIssue;
    public DownloadFactory.iOnDownloadChanged mDownloadChenged;

    public DownloadThreadRunnable(Activity activity, JRIssue issue, DownloadFactory.iOnDownloadChanged listener) {
        mActivity = activity;
        mIssue = issue;
        mDownloadChenged = listener;
    }

    @Override
    public void run() {
        File target = new File(mIssue.issuePath, mIssue.getUniqueid() + ".pdf");
        // The thread id in the temporary name keeps two downloads of the same issue apart, such as
        // a cancelled one still finishing a read and its replacement, so they never write into one
        // file.
        File part = new File(mIssue.issuePath, mIssue.getUniqueid() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mIssue.issueUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any status other than 200 takes the same error path as a failed read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked once per chunk of up to 16 KB, so cancellation takes effect at the
                    // next chunk boundary.
                    if (Thread.currentThread().isInterrupted())
                        throw new IOException("download cancelled");
                    out.write(buffer, 0, read);
                }
            }
            // Renaming only after the copy has finished means a file at the target name is a whole
            // download.
            if (!part.renameTo(target))
                throw new IOException("cannot move " + part + " to " + target);
            notifyListener(true);
        } catch (IOException e) {
            part.delete();
            notifyListener(false);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void notifyListener(boolean finished) {
        // Reads the field once, so the callback posted to the UI thread uses the listener set at
        // this moment even if setOnDownloadChangedListener changes it before the post runs.
        final DownloadFactory.iOnDownloadChanged listener = mDownloadChenged;
        if (listener == null)
            return;
        mActivity.runOnUiThread(() -> {
            if (finished)
                listener.onDownloadFinished(mIssue);
            else
                listener.onDownloadError(mIssue);
        });
    }
}
