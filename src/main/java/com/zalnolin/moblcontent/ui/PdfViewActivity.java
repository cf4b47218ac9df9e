/*
 * Shows a PDF either from a local path given in the intent or from a remote URL. A remote file is
 * cached in an app cache directory under a name hashed from the URL, and an existing cached file
 * is opened without downloading. runWithData builds the shared core object, the page view with its
 * adapter, and a horizontal thumbnail strip. PdfReaderView, PdfMenuTimerTask and the other helpers
 * in this package read the public fields here directly. Two timers hide the thumbnail strip and
 * the page label after a delay and are restarted each time they are armed, and onDestroy takes
 * apart the views, adapters and core in turn.
 */
package com.zalnolin.moblcontent.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertController$ButtonHandler;
import androidx.core.app.ActivityCompatLambda0;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMPHomeFragmentLambda9;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.jreader.bll.DownloadFactory;
import com.zalnolin.jreader.bll.DownloadThreadRunnable;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PDFPreviewPagerAdapter;
import com.zalnolin.jreader.pdf.PDFRenderManager$iCatchOutOfMemory;
import com.zalnolin.jreader.views.ReaderViewLambda2;
import com.google.android.gms.cloudmessaging.zzk;
import com.google.android.gms.tasks.zzr;
import com.google.firebase.iid.Store;

import io.sentry.JsonObjectWriter;

import java.io.File;
import java.util.Timer;

import kotlin.Result$Companion;

import okhttp3.Request;

import okio.Okio;

public class PdfViewActivity extends Activity implements PDFRenderManager$iCatchOutOfMemory {
    /**
     * Document object built from the file path in runWithData. It is null until then, after a load
     * failure and after onDestroy. PdfReaderView checks it for null before sending labels, and
     * onDestroy locks on it while changing its state.
     */
    public Request core;

    /**
     * Shared instance taken in onCreate, used to show the error messages for a missing file or a
     * lost connection.
     */
    public JsonObjectWriter alertDialogHelper;

    /**
     * Each timer is replaced rather than reused when it is armed again, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    public Timer menuDisappearanceTimer;
    public Timer previewDisappearanceTimer;

    public RelativeLayout launcherLayout;
    /**
     * Receives the empty message that PdfMenuTimerTask sends from its timer thread when the 3
     * second menu timer fires.
     */
    public final Handler handlerHideLabel = new Handler(new zzk(1, this));
    /**
     * PdfReaderView.onMoveToChild sends this handler a message whose obj is the 1-based page
     * number as a String.
     */
    public final AlertController$ButtonHandler handlerShowLabel = new AlertController$ButtonHandler(2, this);
    public boolean isLabelVisible = false;

    public PdfReaderView docView;
    public PDFPageAdapter mDocViewAdapter;
    public PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
    public RecyclerView mPreview;
    public FrameLayout mPreviewBarHolder;

    public String remoteUrlOfPdf;
    /**
     * Created on the first remote fetch that misses the cache and dismissed in onDestroy.
     */
    public ProgressDialog dialogprogress = null;
    /**
     * Built in onCreate. Its zzb field is read back and cast to Activity for the download dialog
     * and the download runnable.
     */
    public zzr mPdfHelper;
    /**
     * True while the thumbnail strip is shown. The toggles in onCreate and in PdfReaderView read
     * it to choose between showing and hiding.
     */
    public boolean isThumbMenuVisible = false;

    /**
     * Set when the intent carries pathToPdf. A local path then takes precedence over any remote
     * URL.
     */
    public boolean justOpenPdfForPreview = false;
    public String pathToPdfToShow = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_layout);
        // Creates the shared helper on first use and reuses it afterwards, so later activities get
        // the same instance.
        if (JsonObjectWriter.instance$1 == null) {
            JsonObjectWriter.instance$1 = new JsonObjectWriter(9);
        }
        alertDialogHelper = JsonObjectWriter.instance$1;

        findViewById(R.id.ImageButton01_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.ImageButton01_previus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the previous page. The null check skips the slide when no child view is
                // held at mCurrent - 1. Either way the menu timer restarts, so the label hide is
                // pushed back by another 3 seconds.
                View view = docView.mChildViews.get(docView.mCurrent - 1);
                if (view != null)
                    docView.slideViewOntoScreen(view);
                menuDisappearanceTimerRun();
            }
        });

        findViewById(R.id.ImageButton01_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same as the previous button, one page forward.
                View view = docView.mChildViews.get(docView.mCurrent + 1);
                if (view != null)
                    docView.slideViewOntoScreen(view);
                menuDisappearanceTimerRun();
            }
        });

        findViewById(R.id.ImageButton01_thumbnails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isThumbMenuVisible) {
                    hideThumbMenu();
                } else {
                    showThumbMenu();
                }
            }
        });

        // A local path marks the activity as a plain preview, and runWithData is then called with
        // it instead of downloading anything.
        if (getIntent().getExtras().containsKey("pathToPdf")) {
            pathToPdfToShow = getIntent().getExtras().getString("pathToPdf");
            justOpenPdfForPreview = true;
        }

        if (getIntent().getExtras().containsKey("remoteUrlOfPdf")) {
            remoteUrlOfPdf = getIntent().getExtras().getString("remoteUrlOfPdf");
        }

        final ViewGroup vg = (ViewGroup) findViewById(R.id.relativeRootContainer1).getParent();
        this.launcherLayout = (RelativeLayout) findViewById(R.id.relativeLancherContaier);

        mPdfHelper = new zzr(this, 2);

        // Chooses the source: a local path first, otherwise a non-empty remote URL. With neither,
        // nothing is loaded and no view is built.
        if (justOpenPdfForPreview) {
            runWithData(pathToPdfToShow);
        } else if (remoteUrlOfPdf != null && remoteUrlOfPdf.isEmpty() == false) {
            final String remoteUrl = remoteUrlOfPdf;
            final String pathForCaches = pathForCaches();
            JRIssue issue = new JRIssue();
            issue.issuePath = pathForCaches;
            issue.issueUrl = remoteUrl;
            // The cache name is the URL's String.hashCode(), which Java fixes for a given string,
            // so reopening the same URL finds the same file. For example, a hash of -1234 gives
            // pathForCaches() + "/-1234.pdf".
            int zipFileName = remoteUrl.hashCode();
            String issueNameHash = String.valueOf(zipFileName);
            issue.uniqueid = issueNameHash;

            String pathToFile = pathForCaches() + "/" + issueNameHash + ".pdf";
            File file = new File(pathToFile);
            // A cached copy is opened at once. Otherwise a non-cancelable progress dialog is shown
            // while the file is fetched.
            if (file.exists()) {
                runWithData(file.getAbsolutePath());
            } else {
                if (dialogprogress == null) {
                    dialogprogress = new ProgressDialog(this);
                    dialogprogress.setMessage(this.getString(R.string.jreader_dialog_wait));
                    dialogprogress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, final int keyCode, final KeyEvent event) {
                            // Consumes the first press of key code 84 so the dialog does not act
                            // on it. Repeats and other keys fall through to the default handling.
                            if ((keyCode == 84) && (event.getRepeatCount() == 0)) {
                                return true;
                            }
                            return false;
                        }
                    });
                }
                dialogprogress.setCancelable(false);
                dialogprogress.show();
                // When offline, no download starts and the connection error message is shown
                // instead.
                if(Okio.isOnline()) {
                    PdfActivityCallback callback = new PdfActivityCallback(this);
                    Activity helperActivity = (Activity) mPdfHelper.zzb;
                    ProgressDialog downloadDialog = new ProgressDialog(helperActivity);
                    DownloadFactory factory = new DownloadFactory();
                    // The chained assignment stores the listener on the factory and keeps a local
                    // copy. It is also handed to any runnable the factory already holds.
                    Store downloadListener = factory.mDownloadChenged = new Store(mPdfHelper, downloadDialog, callback, 15);
                    if (factory.downloadRunnable != null) {
                        factory.downloadRunnable.mDownloadChenged = downloadListener;
                    }
                    Activity downloadActivity = (Activity) mPdfHelper.zzb;
                    if (Okio.isOnline()) {
                        // Interrupts any earlier download thread before starting a new one. It
                        // then posts a task built from the listener and its dialog to the UI
                        // thread of the listener's activity.
                        if (factory.downloadThread != null) {
                            factory.downloadThread.interrupt();
                        }
                        Store listener = factory.mDownloadChenged;
                        if (listener != null) {
                            Activity listenerActivity = (Activity) ((zzr) listener.subtypeCreationTimes).zzb;
                            ProgressDialog listenerDialog = (ProgressDialog) listener.store;
                            listenerActivity.runOnUiThread(new DMPHomeFragmentLambda9(listener, 12, listenerDialog));
                        }
                        // The runnable gets the issue with its cache path, URL and hashed id. It
                        // runs on a new thread named DownloadThread, off the UI thread.
                        factory.downloadRunnable = new DownloadThreadRunnable(downloadActivity, issue, factory.mDownloadChenged);
                        factory.downloadThread = new Thread(factory.downloadRunnable, "DownloadThread");
                        factory.downloadThread.start();
                    } else {
                        // If the second online check fails, the listener's onDownloadError is
                        // called instead of starting a thread.
                        Store listener = factory.mDownloadChenged;
                        if (listener != null) {
                            downloadActivity.getString(R.string.jreader_error_connection);
                            listener.onDownloadError();
                        }
                    }
                }else {
                    alertDialogHelper.showErrorMessage(this,getString(R.string.pdf_error_connection));
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The progress dialog is dismissed before super.onDestroy so it does not outlive the
        // activity's window.
        if (dialogprogress != null) {
            dialogprogress.dismiss();
        }
        super.onDestroy();

        // Drops the adapter, cached child views, gesture detectors and scroller from docView so
        // the view stops holding them.
        if (docView != null) {
            docView.mAdapter = null;
            docView.mChildViews.clear();
            docView.mViewCache.clear();
            docView.removeAllViewsInLayout();
            docView.mGestureDetector = null;
            docView.mScaleGestureDetector = null;
            docView.mScroller = null;
            docView.requestLayout();
        }

        if (core != null) {
            // Under the core's lock, this logs the current state, sets it to 2 and posts a task
            // built from core to run after 1000 ms. The field is nulled afterwards so nothing in
            // this class uses it again.
            synchronized (core) {
                Log.v("PDFRenderManager", "destroy pdf core, state " + ((Result$Companion) core.tags).$r8$classId);
                ((Result$Companion) core.tags).$r8$classId = 2;
                new Handler().postDelayed(new ActivityCompatLambda0(15, core), 1000);
            }
        }
        core = null;

        if (mDocViewAdapter != null) {
            Log.v("PDFPageAdapter", "onDestroy");
            FMSThread sizingThread = mDocViewAdapter.sizingThread;
            if (sizingThread != null) {
                // Flags the adapter's sizing thread as cancelled rather than stopping it directly.
                sizingThread.cancelled = true;
            }
        }
        mDocViewAdapter = null;

        if (pdfPreviewPagerAdapter != null) {
            // Clears the bitmap cache and recycles the loading bitmap. The adapter is then
            // dropped, since a recycled bitmap can no longer be drawn.
            pdfPreviewPagerAdapter.mBitmapCache.clear();
            pdfPreviewPagerAdapter.mLoadingBitmap.recycle();
        }
        pdfPreviewPagerAdapter = null;

        mPreview = null;

        if (mPreviewBarHolder != null) {
            mPreviewBarHolder.removeAllViews();
        }

        // Requests a collection once all references are dropped. The VM may ignore the request.
        System.gc();
    }

    public final void runWithData(String path) {
        // Requires an existing file. A missing file only shows the error message and builds
        // nothing.
        File file = new File(path);
        file.getAbsolutePath();
        if (file.exists()) {
            final String pdfPath = file.getAbsolutePath();
            // The path goes through Uri parse and decode, so escapes in it are decoded before the
            // core is built, for example "/a%20b" becomes "/a b". An exception here leaves core
            // null, and the activity finishes.
            Uri uri = Uri.parse(pdfPath);
            try {
                core = new Request(Uri.decode(uri.getEncodedPath()));
            } catch (Exception e) {
                Log.e("PDFHelper", "get core failed", e);
                core = null;
            }
            if (core == null) {
                finish();
                return;
            }
            if (core != null) {
                // Now create the ui.
                // First create the document view
                docView = new PdfReaderView(this, this);
                // Views are built in order: first the page view with its two-finger listener and
                // page adapter, then the thumbnail strip. Both adapters read the same core.
                docView.setOnTwoFingerTapListener(new PdfTwoFingerDetector(this));

                mDocViewAdapter = new PDFPageAdapter(this, core);
                docView.setAdapter(mDocViewAdapter);

                mPreviewBarHolder = (FrameLayout) findViewById(R.id.PreviewBarHolder);

                mPreview = new RecyclerView(this);
                // The thumbnail strip scrolls horizontally, fills the holder's width and wraps its
                // height.
                mPreview.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                mPreview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(this, core, new PdfActivityCallback(this));
                mPreview.setAdapter(pdfPreviewPagerAdapter);

                mPreviewBarHolder.addView(mPreview);
                // INVISIBLE keeps the holder in layout, unlike GONE, which hideThumbMenu uses.
                mPreviewBarHolder.setVisibility(View.INVISIBLE);

                // Opens on the first page, at index 0.
                docView.setDisplayedViewIndex(0);

                this.launcherLayout.addView(docView);
            }

            // An alpha of 150 out of 255 leaves the page label's background about 59% opaque.
            findViewById(R.id.LayoutPageLable).getBackground().setAlpha(150);

            // Shows the thumbnail strip at once, which also arms its 4 second hide timer.
            showThumbMenu();
        } else {
            alertDialogHelper.showErrorMessage(this, getString(R.string.pdf_error));
        }
    }

    /**
     * Restarts the 3000 ms countdown after which PdfMenuTimerTask type 1 sends the hide-label
     * message. Calling it again within 3 seconds postpones the hide.
     */
    public final void menuDisappearanceTimerRun() {
        if (menuDisappearanceTimer != null)
            menuDisappearanceTimer.cancel();

        menuDisappearanceTimer = new Timer();
        menuDisappearanceTimer.schedule(new PdfMenuTimerTask(this, 1), 3000);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Posts two tasks built from docView, one with argument 0 for the next loop pass and one
        // with argument 1 to run 1000 ms later.
        docView.post(new ReaderViewLambda2(docView, 0));

        docView.postDelayed(new ReaderViewLambda2(docView, 1), 1000);
    }

    public final void showThumbMenu() {
        if (pdfPreviewPagerAdapter != null) {
            // Refreshes the thumbnails each time the strip is shown.
            pdfPreviewPagerAdapter.notifyDataSetChanged();
        }

        isThumbMenuVisible = true;
        if (previewDisappearanceTimer != null) {
            previewDisappearanceTimer.cancel();
        }

        // A fresh timer fires PdfMenuTimerTask type 0 after 4000 ms. Showing the strip again
        // before then restarts the countdown.
        previewDisappearanceTimer = new Timer();
        previewDisappearanceTimer.schedule(new PdfMenuTimerTask(this, 0), 4000);

        if (docView != null) {
            int tipoView = docView.getDisplayedViewIndex();
        }

        // Slides the holder up from an offset equal to its own height to its resting place over
        // 200 ms. This needs mPreviewBarHolder, which runWithData sets.
        Animation animationDown = new TranslateAnimation(0, 0, mPreviewBarHolder.getHeight(), 0);
        animationDown.setDuration(200);
        mPreviewBarHolder.setVisibility(View.VISIBLE);
        mPreviewBarHolder.startAnimation(animationDown);
    }

    public final void hideThumbMenu() {
        // Does nothing when the strip is already hidden, so repeated calls do not rerun the
        // animation.
        if (isThumbMenuVisible) {
            // The holder is set to GONE before the 200 ms slide down by its height starts, and the
            // flag is cleared last.
            Animation animationDown = new TranslateAnimation(0, 0, 0, mPreviewBarHolder.getHeight());
            animationDown.setDuration(200);
            mPreviewBarHolder.setVisibility(View.GONE);
            mPreviewBarHolder.startAnimation(animationDown);
            isThumbMenuVisible = false;
        }
    }

    /**
     * Returns the absolute path of jreaderCache under the application's cache directory. It
     * creates the directory and any parents when missing, so callers can build file paths inside
     * it directly.
     */
    public static String pathForCaches() {
        File file = new File(FMSApplication.getInstance().getCacheDir(), "jreaderCache");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

}
