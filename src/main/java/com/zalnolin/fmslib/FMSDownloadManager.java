package com.zalnolin.fmslib;

import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP in the background, a few at a time. Each FMSDownload writes its source URL
 * to its destination file and reports progress, then either downloadedHandler and completionHandler,
 * or, once its tries are used up, exceptionHandler.
 */
public final class FMSDownloadManager {
    private static final int CONCURRENT_DOWNLOADS = 3;
    private static FMSDownloadManager sharedDownloadManager;

    private final ExecutorService executor = Executors.newFixedThreadPool(CONCURRENT_DOWNLOADS);

    public enum DownloadState {
        Waiting, Running, Completed, Failed
    }

    /** Callbacks of a download; they run on the download's thread. */
    public abstract static class FMSDownloadManagerSimpleCallbackHandler {
        /** Bytes received so far and the total (-1 if the server did not say). */
        public void progressHandler(long bytesLoaded, long bytesTotal) {
        }

        /** All the bytes are in the destination file. */
        public void downloadedHandler() {
        }

        /** The download is finished successfully. */
        public void completionHandler() {
        }

        /** The download failed, after its last try. */
        public void exceptionHandler(Exception e) {
        }
    }

    public static class FMSDownload {
        public final Uri source;
        public final Uri destination;
        /** How many more times a failed download is tried again. */
        public final int retries;
        /** The caller's own data, kept with the download. */
        public final Object userInfo;
        public final FMSDownloadManagerSimpleCallbackHandler callbackHandler;
        private volatile DownloadState state = DownloadState.Waiting;

        public FMSDownload(Uri source, Uri destination, int retries, Object userInfo,
                           FMSDownloadManagerSimpleCallbackHandler callbackHandler) {
            this.source = source;
            this.destination = destination;
            this.retries = retries;
            this.userInfo = userInfo;
            this.callbackHandler = callbackHandler;
        }

        public DownloadState getState() {
            return state;
        }
    }

    public static synchronized FMSDownloadManager sharedDownloadManager() {
        if (sharedDownloadManager == null) {
            sharedDownloadManager = new FMSDownloadManager();
        }
        return sharedDownloadManager;
    }

    public void addDownloads(Collection<FMSDownload> downloads) {
        for (FMSDownload download : downloads) {
            if (download != null) {
                executor.execute(() -> run(download));
            }
        }
    }

    private static OkHttpClient httpClient() {
        FMSApplication application = FMSApplication.instance;
        return application != null ? application.sharedHttpClient() : new OkHttpClient();
    }

    private void run(FMSDownload download) {
        download.state = DownloadState.Running;
        Exception lastException = null;
        for (int attempt = 0; attempt <= download.retries; attempt++) {
            try {
                transfer(download);
                lastException = null;
                break;
            } catch (Exception e) {
                lastException = e;
                FMSLog.i("FMSDownloadManager: try " + (attempt + 1) + " of " + download.source + " failed: " + e);
            }
        }
        if (lastException == null) {
            download.state = DownloadState.Completed;
            download.callbackHandler.downloadedHandler();
            download.callbackHandler.completionHandler();
            return;
        }
        download.state = DownloadState.Failed;
        download.callbackHandler.exceptionHandler(lastException);
    }

    private void transfer(FMSDownload download) throws IOException {
        File destination = new File(download.destination.getPath());
        File parent = destination.getParentFile();
        if (parent != null) parent.mkdirs();
        File partial = new File(destination.getPath() + ".part");

        Request request = new Request.Builder().url(download.source.toString()).get().build();
        Response response = httpClient().newCall(request).execute();
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + download.source);
            }
            long total = body.contentLength();
            long loaded = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    loaded += read;
                    download.callbackHandler.progressHandler(loaded, total);
                }
            }
            if (total != -1 && loaded != total) {
                throw new IOException("Got " + loaded + " of " + total + " bytes for " + download.source);
            }
            if (destination.exists() && !destination.delete() || !partial.renameTo(destination)) {
                throw new IOException("Can't move the download to " + destination);
            }
        } finally {
            partial.delete();
        }
    }
}
