/*
 * Shows a local or downloaded PDF in a paged reader with a sliding thumbnail bar and a fading
 * page-number label. onCreate reads the intent extras, then chooseAndRunAccToConfiguration either
 * opens a local path or takes a remote URL, using its cached copy or downloading it first; either
 * way it ends in run_pdf. run_pdf builds the render core, the page view and the thumbnail overlay
 * in that order. Two Timers hide the thumbnail bar and the label after a pause; their tasks run
 * off the main thread, so they hand the work back through runOnUiThread or a Handler. onDestroy
 * releases the core and both adapters.
 */
package com.syvirex.dmp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.utils.AlertDialogHelper;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.jreader.bll.PdfHelper;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.controls.SimpleTwoFingerDoubleTapDetector;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PDFPreviewPagerAdapter;
import com.zalnolin.jreader.pdf.PDFRenderManager;
import com.zalnolin.jreader.views.DocumentReaderView;
import com.zalnolin.jreader.views.ReaderView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PdfViewActivity extends Activity implements PDFRenderManager.iCatchOutOfMemory {
    AlertDialogHelper alertDialogHelper;
    protected String pdfPath, title;
    private RecyclerView mPreview;
    private PDFPageAdapter mDocViewAdapter;
    private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
    private PDFRenderManager core;

    private ReaderView docView;

    private FrameLayout mPreviewBarHolder;
    private boolean isLabelVisible = false;


    /**
     * Shared by showLabelView, onNextClick, onPrevClick and both handlers; each restart cancels
     * the previous timer so only the latest countdown hides the label.
     */
    private Timer menuDisappearanceTimer;

    /**
     * Receives the empty message from menuDisappearanceTimer's background task and hides the label
     * on the thread the Handler was created on; returning false lets the Handler's own
     * handleMessage also run.
     */
    public Handler handlerHideLabel = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (menuDisappearanceTimer != null)
                menuDisappearanceTimer.cancel();
            hideLabelView();
            return false;
        }
    });

    /**
     * Shows the page label from msg.obj, for example "3" after moving to child index 2, cancelling
     * any pending hide first; messages without an obj are ignored.
     */
    public Handler handlerShowLabel = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                if (menuDisappearanceTimer != null)
                    menuDisappearanceTimer.cancel();
                showLabelView(msg.obj.toString());
            }
        }
    };

    private String remoteUrlOfPdf;
    private ProgressDialog dialogprogress = null;
    private boolean isThumbMenuVisible = false;
    private PdfHelper mPdfHelper;
    private LinearLayout toolBarView;
    private RelativeLayout launcherLayout;
    /**
     * Set when the intent carries "pathToPdf"; that local path then takes priority over any remote
     * URL.
     */
    private boolean justOpenPdfForPreview = false;
    private String pathToPdfToShow = "";
    private ViewGroup parentContainer;
    private Timer previewDisappearanceTimer;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        docView.onConfigurationChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_layout);

        alertDialogHelper = AlertDialogHelper.getInstance();

        //buttons
        findViewById(R.id.ImageButton01_close).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.ImageButton01_previus).setOnClickListener(view -> onPrevClick());
        findViewById(R.id.ImageButton01_next).setOnClickListener(view -> onNextClick());
        findViewById(R.id.ImageButton01_thumbnails).setOnClickListener(view -> showHideMenu());

        //data
        if (getIntent().getExtras().containsKey("pathToPdf")){
            pathToPdfToShow = getIntent().getExtras().getString("pathToPdf");
            justOpenPdfForPreview = true;
        }

        if (getIntent().getExtras().containsKey("remoteUrlOfPdf")) {
            remoteUrlOfPdf = getIntent().getExtras().getString("remoteUrlOfPdf");
        }

        // Held as the parent of the root container; no method shown here reads it.
        parentContainer = (ViewGroup) findViewById(R.id.relativeRootContainer1).getParent();

        launcherLayout = findViewById(R.id.relativeLancherContaier);

        mPdfHelper = new PdfHelper(this);

        // Runs last, because it may reach createUI, which needs launcherLayout and mPdfHelper
        // assigned above.
        chooseAndRunAccToConfiguration();
    }

    private void chooseAndRunAccToConfiguration() {
        if (justOpenPdfForPreview) {
            runWithData(pathToPdfToShow);
        } else if (remoteUrlOfPdf != null && !remoteUrlOfPdf.isEmpty()) {
            // The cached file is named after the issue's unique id plus ".pdf", so the same URL
            // maps to the same file on later opens and reuses it without downloading.
            JRIssue issue = new JRIssue(remoteUrlOfPdf, pathForCaches(), title);
            String issuePath = pathForCaches() + "/" + issue.getUniqueid();
            File issueFile = new File(issuePath + ".pdf");
            if (issueFile.exists()) {
                runWithData(issueFile.getAbsolutePath());
            } else {
                downloadDataIssue(issue);
            }
        }
    }

    public void showHideMenu() {
        if (isThumbMenuVisible)
            hideThumbMenu();
        else
            showThumbMenu();
    }

    public void onNextClick() {
        if (docView == null) return;
        docView.moveToNext();
        menuDisappearanceTimerRun();
    }

    public void onPrevClick() {
        if (docView == null) return;
        docView.moveToPrevious();
        menuDisappearanceTimerRun();
    }

    /**
     * pdfPath is assigned even when the file is missing; the error dialog is shown instead of
     * opening the reader.
     */
    private void runWithData(String path) {
        File pdfFile = new File(path);
        pdfPath = pdfFile.getAbsolutePath();
        if (pdfFile.exists()) {
            run_pdf(pdfFile.getAbsolutePath());
        } else {
            alertDialogHelper.showErrorMessage(PdfViewActivity.this, getString(R.string.pdf_error));
        }
    }

    private void downloadDataIssue(JRIssue issue) {
        // Shown non-cancelable before the online check, and dismissed on every branch: in the
        // download callback or immediately when offline.
        startProgressDialog(false);
        if (FMSUtils.isOnline()) {
            mPdfHelper.startDownloadShortly(issue, issue1 -> {
                stopProgressDialog();
                // The downloaded file is looked up under the same name
                // chooseAndRunAccToConfiguration checked, so a download that produced no file
                // reports the PDF error.
                String issuePath = pathForCaches() + "/" + issue1.getUniqueid();
                File issueFile = new File(issuePath + ".pdf");
                if (issueFile.exists())
                    runWithData(issueFile.getAbsolutePath());
                else
                    alertDialogHelper.showErrorMessage(PdfViewActivity.this, getString(R.string.pdf_error));
            });
        } else {
            stopProgressDialog();
            alertDialogHelper.showErrorMessage(PdfViewActivity.this, getString(R.string.pdf_error_connection));
        }
    }

    private String pathForCaches() {
        // Creates the cache directory on first use so callers can build file paths inside it.
        File cache = new File(FMSApplication.getInstance().getCacheDir(), "jreaderCache");
        if (!cache.exists())
            cache.mkdirs();
        return cache.getAbsolutePath();
    }

    public void startProgressDialog(boolean cancelable) {
        // The dialog is built once and reused; only its cancelable flag changes on each call.
        if (dialogprogress == null) {
            dialogprogress = new ProgressDialog(this);
            dialogprogress.setMessage(getString(R.string.jreader_dialog_wait));
            // Consumes the first press of the search key, so that key does not act while the
            // dialog is shown; any other key is left unhandled.
            dialogprogress.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_SEARCH
                    && keyEvent.getRepeatCount() == 0);
        }
        dialogprogress.setCancelable(cancelable);
        dialogprogress.show();
    }

    public void stopProgressDialog() {
        if (dialogprogress != null)
            dialogprogress.dismiss();
    }

    private void run_pdf(String path) {
        initPdfCore(path);
        // initPdfCore has already called finish() when no core could be made, so the UI is not
        // built.
        if (core == null) return;
        createUI();
        // Alpha 150 of 255 makes the label background partly see-through.
        findViewById(R.id.LayoutPageLable).getBackground().setAlpha(150);
        showThumbMenu();
    }

    private void initPdfCore(String path) {
        core = mPdfHelper.getPdfCore(path);
        if (core == null) {
            finish();
        }
    }

    private void createUI() {
        if (core == null)
            return;

        // Now create the UI.
        // First create the document view
        docView = new DocumentReaderView(this) {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Single-finger double tap toggles the thumbnails only on devices without
                // multitouch; multitouch devices use the two-finger double tap below, so each
                // device has exactly one toggle gesture.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
                    showHideMenu();
                return false;
            }

            @Override
            public void onMoveToChild(View view, int i) {
                if (core == null) return;
                super.onMoveToChild(view, i);
                // Keeps the thumbnail bar's highlighted item in step with the page the reader
                // moved to.
                setCurrentlyViewedPreview();
                Message message = new Message();
                // Child indices start at 0, so the label shows i + 1 as the page number.
                message.obj = String.valueOf(i + 1);
                handlerShowLabel.sendMessage(message);
            }
        };

        docView.setOnTwoFingerTapListener(new SimpleTwoFingerDoubleTapDetector() {
            @Override
            public void onTwoFingerDoubleTap() {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
                    showHideMenu();
            }
        });

        mDocViewAdapter = new PDFPageAdapter(this, core);
        docView.setAdapter(mDocViewAdapter);
        // The overlay is built before a page index is set, since onMoveToChild reaches
        // setCurrentlyViewedPreview, which dereferences pdfPreviewPagerAdapter.
        makeAdditionalOverlayView();
        docView.setDisplayedViewIndex(0);
        launcherLayout.addView(docView);
    }

    public void makeAdditionalOverlayView() {
        mPreviewBarHolder = findViewById(R.id.PreviewBarHolder);

        mPreview = new RecyclerView(this);
        mPreview.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        FrameLayout.LayoutParams recyclerViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPreview.setLayoutParams(recyclerViewLayoutParams);

        // Tapping a thumbnail jumps the reader to that page and closes the bar.
        pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(this, core, pageNumber -> {
            docView.setDisplayedViewIndex(pageNumber);
            hideThumbMenu();
        });
        mPreview.setAdapter(pdfPreviewPagerAdapter);

        mPreviewBarHolder.addView(mPreview);
        // Starts hidden; showThumbMenu makes it visible with a slide-in.
        mPreviewBarHolder.setVisibility(View.INVISIBLE);
    }

    private void setCurrentlyViewedPreview() {
        if (docView == null) return;
        int i = docView.getDisplayedViewIndex();
        // With two pages per screen, view index i is mapped to the thumbnail index i*2-1, for
        // example view 3 highlights thumbnail 5; view 0 gives -1, which is clamped to 0 below.
        if (core.getDisplayPages() == 2)
            i = (i * 2) - 1;

        if (i == -1) i = 0;
        pdfPreviewPagerAdapter.setCurrentlyViewing(i);
    }

    void showThumbMenu() {
        if (pdfPreviewPagerAdapter != null)
            pdfPreviewPagerAdapter.notifyDataSetChanged();
        isThumbMenuVisible = true;
        // Each showing restarts the four-second countdown, so the bar hides itself unless shown
        // again.
        previewDisappearanceTimerRun();
        setCurrentlyViewedPreview();
        // Starts one bar height below its resting place, so the bar slides up into view over 200
        // ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, mPreviewBarHolder.getHeight(), 0);
        animation.setDuration(200);
        mPreviewBarHolder.setVisibility(View.VISIBLE);
        mPreviewBarHolder.startAnimation(animation);
    }

    public void hideThumbMenu() {
        // The flag makes repeated hides, such as from the timer after a manual close, do nothing.
        if (isThumbMenuVisible) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, mPreviewBarHolder.getHeight());
            animation.setDuration(200);
            // The view is set to GONE before the slide-down animation starts, and the flag is
            // cleared at the end of this branch.
            mPreviewBarHolder.setVisibility(View.GONE);
            mPreviewBarHolder.startAnimation(animation);
            isThumbMenuVisible = false;
        }
    }

    private void previewDisappearanceTimerRun() {
        if (previewDisappearanceTimer != null) {
            previewDisappearanceTimer.cancel();
        }
        previewDisappearanceTimer = new Timer();
        previewDisappearanceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the hide is posted to the UI thread.
                runOnUiThread(() -> hideThumbMenu());
            }
        }, 4000);
    }


    public void showLabelView(String message) {
        ((TextView) (findViewById(R.id.TextViewMessage))).setText(message);

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(200);
        // Fill-after keeps the label fully opaque once the fade-in ends, until hideLabelView fades
        // it out.
        animation.setFillAfter(true);
        findViewById(R.id.LayoutPageLable).startAnimation(animation);
        // Each label showing restarts the three-second hide countdown.
        menuDisappearanceTimerRun();
        isLabelVisible = true;
    }


    public void hideLabelView() {
        // The flag stops a second fade-out when the label is already hidden.
        if (isLabelVisible) {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(500);
            animation.setFillAfter(true);
            findViewById(R.id.LayoutPageLable).startAnimation(animation);
            isLabelVisible = false;
        }
    }


    public void menuDisappearanceTimerRun() {
        if (menuDisappearanceTimer != null)
            menuDisappearanceTimer.cancel();
        menuDisappearanceTimer = new Timer();
        menuDisappearanceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Goes through handlerHideLabel because this runs on the Timer's background
                // thread.
                handlerHideLabel.sendEmptyMessage(0);
            }
        }, 3000);
    }

    @Override
    public void onDestroy() {
        // Dismisses the progress dialog before the activity's window goes away, whether or not a
        // download is still pending.
        stopProgressDialog();
        super.onDestroy();
        if (docView != null)
            docView.updateAfterLayoutChanged();

        // Each resource is null-checked because the activity can be destroyed before run_pdf built
        // them, for example after a failed download or when the core was null.
        if (core != null)
            core.onDestroy();
        core = null;

        if (mDocViewAdapter != null)
            mDocViewAdapter.onDestroy();
        mDocViewAdapter = null;

        if (pdfPreviewPagerAdapter != null)
            pdfPreviewPagerAdapter.destroy();
        pdfPreviewPagerAdapter = null;

        mPreview = null;

        if (mPreviewBarHolder != null)
            mPreviewBarHolder.removeAllViews();

        // Requests a collection after the core and adapters are dropped.
        System.gc();
    }

    @Override
    public void catchOutOfMemoryException(int keepMaxItems) {
    }
}
