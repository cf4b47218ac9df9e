/*
 * Fetches one URL with OkHttp on its own thread and streams the body into a file, passing
 * progress, completion and errors to a DownloadProgressReport. run calls loadInBackground, which
 * sends the request and hands the body stream to saveToFile. Other threads call pause and kill,
 * which set volatile flags that the copy loop checks between reads of up to 1 MiB. A killed
 * download deletes its partial file and does not call complete.
 */
package com.syvirex.dmp.updates.model;

import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.zalnolin.fmslib.FMSLog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a single URL into a file on its own thread, reporting progress and supporting pause and kill.
 */
public class Downloader extends Thread{
    private OkHttpClient okHttpClient;
    private String url;
    private File outFile;
    private DownloadProgressReport callback;
    /**
     * Volatile because pause and kill write these flags from other threads while the copy loop
     * reads them.
     */
    private volatile boolean running = true;
    private volatile boolean killed = false;
    /**
     * Starts as the caller's estimate and is replaced by the response's Content-Length when the
     * server sends one.
     */
    private long totalSize;
    private long loadedSize;


    public Downloader(String url, File outFile, DownloadProgressReport downloadReport, OkHttpClient okHttpClient,
                      long totalSize) {
        this.url = url;
        this.outFile = outFile;
        this.callback = downloadReport;
        this.okHttpClient = okHttpClient;
        this.totalSize = totalSize;
    }

    public void loadInBackground() {

        try {
            // Any existing file is removed first, so the stream always writes a fresh file.
            if (outFile.exists()) {
                FMSLog.v(outFile.getAbsolutePath() + "exists. Deleting.");
                outFile.delete();
            }

            FileOutputStream fileOutput = new FileOutputStream(outFile);
            Request request = new Request.Builder().url(url).build();
            Response response = okHttpClient.newCall(request).execute();
            // Only status 200 counts as success; any other code, including other 2xx codes, is
            // reported as a ResourceDownloadException carrying that code.
            if (response.code() == 200) {
                FMSLog.v("HTTP_OK");

                long contentLength = response.body().contentLength();
                if (contentLength != -1)
                    this.totalSize = contentLength;

                loadedSize = 0;
                reportProgress();

                saveToFile(fileOutput, response.body().byteStream());
            } else {
                FMSLog.v("Bad response: " + response.code() + " " + response.message());
                callback.throwException(new ResourceDownloadException(response.code()));
            }
        }catch (IOException e) {
            FMSLog.v("Caught an exception");
            e.printStackTrace();

            callback.throwException(e);
        }

    }

    private void saveToFile(FileOutputStream fileOutput, InputStream networkStream) throws IOException {
        int percent = 0;
        int prevPercent = 0;
        byte[] buf = new byte[1024*1024];           // buffer 1mb
        int sz;
        // The kill flag is checked before each read, so a kill stops the download within one
        // buffer.
        while (!killed && (sz = networkStream.read(buf)) > 0) {
            // While paused, the thread sleeps in 500 ms steps and holds the chunk it has already
            // read until it is resumed or killed.
            while (!running && !killed) try {
                FMSLog.v("sleeping 500ms");
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!killed) {
                fileOutput.write(buf, 0, sz);
                // Progress is reported only when the integer percent rises: 3,145,728 of
                // 10,485,760 bytes gives 30.
                percent = (int) ((loadedSize += sz) * 100 / totalSize);
                if (percent > prevPercent) {
                    reportProgress();
                    prevPercent = percent;
                }
            }

        }
        fileOutput.close();
        networkStream.close();
        // A killed download removes its file and skips complete; the end of the stream calls
        // complete.
        if (killed && outFile.exists()) {
            FMSLog.v("Got killed, deleting");
            outFile.delete();
        }else {
            callback.complete();
        }
    }

    private void reportProgress() {
        callback.reportProgress(loadedSize, totalSize);
    }

    @Override
    public void run() {
        loadInBackground();
    }

    public void pause(boolean shouldPause) {
        running = !shouldPause;
    }

    public void kill() {
        killed = true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isKilled() {
        return killed;
    }
    public interface DownloadProgressReport{

        void reportProgress(long loadedSize, long totalSize);

        void complete();

        void throwException(Exception e);
    }
}
