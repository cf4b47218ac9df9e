/*
 * Download callback that ignores completion, progress and errors; an exception passed to
 * exceptionHandler is dropped without logging or rethrowing.
 */
package com.zalnolin.moblcontent.ui.controllers;

import com.zalnolin.fmslib.FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler;

// No-op download callbacks.
public final class MCFullSearchAsyncTask$1 implements FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler {

    public final void completionHandler() {}

    public final void exceptionHandler(final Exception exception) {}

    public final void progressHandler(final long bytesDownloaded, final long bytesTotal) {
    }
}
