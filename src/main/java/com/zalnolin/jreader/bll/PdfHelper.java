/*
 * Wraps DownloadFactory so a caller gets one callback on the UI thread whatever the download's
 * outcome. It also opens a local PDF as a PDFRenderManager, handing the activity to it as the
 * out-of-memory handler when the activity implements that interface.
 */
package com.zalnolin.jreader.bll;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.pdf.PDFRenderManager;

/**
 * Opens PDF files for the reader and downloads remote ones to the cache.
 */
public class PdfHelper {
    private static final String TAG = "PDFHelper";

    public interface iOnIssueDownloaded {
        void onIssueDownloaded(JRIssue issue);
    }

    private final Activity mActivity;
    private final DownloadFactory mDownloadFactory = new DownloadFactory();

    public PdfHelper(Activity activity) {
        mActivity = activity;
    }

    /** Downloads the issue; the callback runs on the UI thread whether the download succeeded or not. */
    public void startDownloadShortly(JRIssue issue, final iOnIssueDownloaded callback) {
        // The listener is replaced on every call, and DownloadFactory also hands it to a download
        // already running. An earlier download that ends after this call therefore reports to this
        // callback.
        mDownloadFactory.setOnDownloadChangedListener(new DownloadFactory.iOnDownloadChanged() {
            @Override
            public void onDownloadFinished(JRIssue downloaded) {
                callback.onIssueDownloaded(downloaded);
            }

            @Override
            public void onDownloadError(JRIssue failed) {
                Log.e(TAG, "download failed: " + failed.issueUrl);
                callback.onIssueDownloaded(failed);
            }
        });
        mDownloadFactory.startDownload(mActivity, issue);
    }

    public PDFRenderManager getPdfCore(String path) {
        try {
            PDFRenderManager core = new PDFRenderManager(Uri.decode(Uri.parse(path).getEncodedPath()),
                    mActivity instanceof PDFRenderManager.iCatchOutOfMemory ? (PDFRenderManager.iCatchOutOfMemory) mActivity : null);
            // A password-protected document yields null, the same as a file that fails to open.
            return core.needsPassword() ? null : core;
        } catch (Exception e) {
            Log.e(TAG, "get core failed", e);
            return null;
        }
    }
}
