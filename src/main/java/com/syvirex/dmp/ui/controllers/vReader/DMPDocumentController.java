/*
 * Shows a document in a WebView and keeps its images current while assets download. The
 * constructor reads views from the fragment's layout, records the document in history, and picks
 * the database for the document's content id. It then configures the WebView and calls the
 * overridable UI hooks. loadContent renders the HTML and starts the on-demand asset downloader,
 * and download notifications then swap image sources through page scripts. onResume reapplies the
 * font size, and onDestroy stops the downloader and drops the notification observer.
 */
package com.syvirex.dmp.ui.controllers.vReader;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.model.DMPOnDemandAssetsDownloader;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Base controller. Subclasses replace loadContent and the protected hooks initTitleBar,
 * configureUI and initBottomSearchBar.
 */
@SuppressWarnings("FieldCanBeLocal")
public class DMPDocumentController {

    /**
     * Set once in the constructor and read by the loading, title and asset methods.
     */
    protected DMPDocument mDocument;
    TextView mTitleTextView;

    public FMSWebView mWebview;

    protected DMPMainActivity activity;
    DMPBookmarkStorage mBookmarksManager;
    DMPHistoryStorage mHistoryManager;
    /**
     * Database for the document's content id. It is passed to getHtmlContent and to the
     * DocumentWebViewClient.
     */
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    DMPStorageHelper storageHelper;
    DMPTelemetry telemetry;

    public DMPDocumentController(DMPDocumentFragment f, View rootView,
                                 DMPDocument document) {

        mDocument = document;
        DMPDocumentId documentId = mDocument.getDocumentId();
        // Find views
        mWebview = rootView.findViewById(R.id.document_article_webview);

        mTitleTextView = rootView.findViewById(R.id.document_title_textview);

        // Save main activity
        activity = (DMPMainActivity) f.getActivity();

        mBookmarksManager = DMPBookmarkStorage.getInstance();
        mHistoryManager = DMPHistoryStorage.getInstance();

        // Times the history insert and logs only when it takes more than 10 ms; for example, a 25
        // ms insert logs "addToHistory took 25ms".
        long start = System.currentTimeMillis();
        mHistoryManager.addToHistory(documentId, mDocument.getTitle());
        long delta = System.currentTimeMillis() - start;
        if(delta > 10L) {
            FMSLog.i("DMPDocumentController() : addToHistory took " + delta + "ms");
        }

        // Must be assigned before initWebView, which hands this manager and the activity to the
        // DocumentWebViewClient; reordering would pass null.
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());

        storageHelper = DMPStorageHelper.getInstance();

        telemetry = DMPTelemetry.getInstance();

        // Initialize the web view and set zoom and size properties
        initWebView();

        // Initialize the title bar
        initTitleBar();

        // Initialize the bottom toolbar
        initBottomSearchBar();

        // These hooks run inside the constructor, so a subclass override runs before that
        // subclass's own field initializers have run.
        configureUI();

        DMPBookmark bookmark = new DMPBookmark(documentId, mDocument.getTitle(), new Date());
        mBookmarksManager.contains(bookmark);

    }

    /**
     * Builds an alert whose text depends on whether the document was added to or removed from
     * bookmarks, with a single cancel-style OK action and no handler attached.
     */
    private void showBookmarkAlert(boolean isBookmarked){

        String message = activity.getString(isBookmarked ? R.string.bookmark_dialog_message_added: R.string.bookmark_dialog_message_removed);

        FMSAlertController alert = new FMSAlertController(activity, null, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alert.addAction(new FMSAlertAction("OK",
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));

        alert.show();

    }

    private void initWebView() {

        // Overlay scrollbars are drawn over the content instead of taking layout width.
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mWebview.setWebViewClient(new DocumentWebViewClient(activity, mDocument.getTitle(), false, sqLiteDatabaseManager));
        WebSettings webSettings = mWebview.getSettings();
        // JavaScript must stay on because setFontSize, changeImgSrc and showAboutThisTopic are
        // page functions called through evaluateJavascript.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Scripts in pages loaded from file URLs cannot read other file URLs or content from other
        // origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        mWebview.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v)
            {
                // Returning true consumes the long press, so the WebView's default long-press
                // handling, such as text selection, does not start.
                return true;
            }

        });

        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog is titled with the document title and cannot be cancelled, so OK is
                // the only way out. OK calls result.confirm, which lets the waiting script
                // continue; returning true tells the WebView the alert was handled here.
                new AlertDialog.Builder(activity)
                        .setTitle(mDocument.getTitle())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });
    }

    /**
     * The base URL makes relative references in the HTML resolve inside the vReader data folder;
     * for example, img/a.png maps to that folder's img/a.png. Loading the page comes before the
     * download so images can be swapped in as assets arrive.
     */
    public void loadContent(){
        String content = mDocument.getHtmlContent(sqLiteDatabaseManager, null);
        mWebview.loadDataWithBaseURL("file:///" + DMPStorageHelper.getvReaderDataPath() + "/", content, "text/html", "utf-8", null);
        startDownloadMissingAssets();
        // The listener returns false for every key, so no key event is consumed; a back press is
        // logged and still passed on.
        mWebview.setOnKeyListener((v, keyCode, event) -> {

            boolean res = false;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                FMSLog.v("DMPDocumentController loadContent(): onKeyListener");
                mWebview.loadUrl("");
                res = false;
            }
            return res;
        });
    }

    /**
     * Shows the document title as-is; subclasses may override this.
     */
    protected void initTitleBar() {
        mTitleTextView.setText(mDocument.getTitle());
    }

    /**
     * Empty hook for subclasses. It runs once from the constructor and again on each configuration
     * change.
     */
    protected void configureUI() {
    }

    protected void initBottomSearchBar() {
    }

    private String searchValue;
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    /**
     * Reruns configureUI so subclass layout follows changes such as rotation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if(this.searchValue != null)
            setSearchValue(this.searchValue);

        configureUI();
    }

    /**
     * Reapplies the font size so a setting changed elsewhere takes effect when the screen returns.
     */
    public void onResume() {
        updateFontSize();
    }

    private void updateFontSize()
    {
        int size = DMPUserSettings.getInstance().getFontSize();
        // The size is sent as a quoted string; for example, 18 becomes setFontSize('18'). The
        // script result is ignored.
        mWebview.evaluateJavascript("setFontSize('" + size + "');",null);

    }

    public void onDestroy() {
        FMSLog.v("DMPDocumentController onDestroy()");

        // Stops the downloader and unsubscribes from notifications.
        stopDownloadMissingAssets();
    }

    /* -------- Assets downloading -------- */

    private DMPOnDemandAssetsDownloader assetDownloadManager;
    /**
     * Handle returned by addObserver. Non-null means subscribed, which keeps
     * startDownloadMissingAssets from registering a second observer.
     */
    Object notificationObserver;

    /**
     * Returns early when the document has no downloadable assets or a download is already running.
     * A stopped downloader is reused, its item list is reset, and it is started again.
     */
    private void startDownloadMissingAssets()
    {
        if (mDocument.getAssetsToDownload().isEmpty())
            return;

        if (assetDownloadManager != null && assetDownloadManager.isRunning)
            return;

        if (assetDownloadManager == null)
        {
            assetDownloadManager = new DMPOnDemandAssetsDownloader(mDocument.getDocumentId().getContentId());
        }
        assetDownloadManager.setItemsForDownload(mDocument.getAssetsToDownload());
        if (notificationObserver == null)
            subscribeToAssetsDownload();
        assetDownloadManager.startDownload();
    }

    protected void stopDownloadMissingAssets()
    {
        // Clears both fields, so a later startDownloadMissingAssets creates a fresh downloader and
        // subscribes again.
        if (notificationObserver != null)
        {
            FMSNotificationCenter.getInstance().removeObserver(notificationObserver);
            notificationObserver = null;
        }

        if (assetDownloadManager != null)
        {
            assetDownloadManager.stopDownload();
            assetDownloadManager = null;
        }
    }

    /**
     * Uses the cached source for the asset's id; when that source is empty, the image is left
     * unchanged.
     */
    private void updateImgSrc(Integer idInDoc, DMPAsset asset)
    {
        String src = mDocument.getCachedSrc(asset.getAssetId());
        if (!src.isEmpty())
            changeImgSrc(idInDoc,src);
    }

    /**
     * When the page call yields the string "null", the same call is posted once more after 1000 ms
     * with no callback. So there is at most one retry per change. The Handler binds to the thread
     * running the callback.
     */
    private void changeImgSrc(Integer idInDoc, String src)
    {
        // Retry once after a second if the page's script did not handle the call yet
        ValueCallback<String> callback = value -> {

            if(value.equals("null")){
                Handler handler = new Handler();
                handler.postDelayed(() -> mWebview.evaluateJavascript("changeImgSrc('" + idInDoc.toString() + "','" + src + "');", null), 1000);
            }

        };

        mWebview.evaluateJavascript("changeImgSrc('" + idInDoc.toString() + "','" + src + "');", callback);

    }

    // use this method to update images
    private void updateAllImagesSrc()
    {
        if (mDocument.getAssetsToDownload().isEmpty())
            return;

        String contentId = mDocument.getDocumentId().getContentId();

        HashMap<Integer, DMPAsset> assetsToDownload = mDocument.getAssetsToDownload();

        // Go through the whole list of downloadable assets and look each one up
        // in the downloaded and the cached image folders; assets without a file
        // get the placeholder image

        for (Integer idInDoc : assetsToDownload.keySet())
        {
            DMPAsset asset = assetsToDownload.get(idInDoc);
            // A null entry is logged and skipped so the other images still update.
            if (asset == null)
            {
                FMSLog.e("DMPDocumentController.updateAllImagesSrc: Asset for id " + idInDoc + " was null");
                continue;
            }

            File downloadedFolder = storageHelper.getCategoryFolderForContentId(contentId, AssetCategories.AssetCategoryImage);
            File cachedFolder = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);
            String src = mDocument.findFileAndGetNewSrc(downloadedFolder, cachedFolder, asset.getAssetId());

            // With no file in either folder, the page gets the placeholder image name instead.
            if (src.isEmpty())
                src = "placeholderImgUnavailable.png";

            changeImgSrc(idInDoc,src);

        }

    }

    private void subscribeToAssetsDownload()
    {
        // Among the notification types checked, only progress and the two waiting-for-connection
        // events act; the others are ignored.
        notificationObserver = FMSNotificationCenter.getInstance().addObserver(
                "DMPNotification",
                notification -> {
            if (notification instanceof UpdateEvents.UpdateOnDemandAssetsDownloadStart) {
                // nothing to do
            }
            else if (notification instanceof UpdateEvents.UpdateOnDemandAssetsDownloadProgress) {
                // update Url
                UpdateEvents.UpdateOnDemandAssetsDownloadProgress notif = (UpdateEvents.UpdateOnDemandAssetsDownloadProgress) notification;

                // Each progress event updates the one image named by its in-document id.
                updateImgSrc(notif.idInDoc, notif.assets);
            }
            else if (notification instanceof UpdateEvents.UpdateOnDemandAssetsDownloadError) {
                // nothing to do
            }
            else if (notification instanceof UpdateEvents.UpdateOnDemandAssetsDownloadComplete) {
                // nothing to do
            }
            else if (notification instanceof UpdateEvents.UpdateOnDemandWaitingForConnectionStart) {
                updateAllImagesSrc();
            }
            else if (notification instanceof UpdateEvents.UpdateOnDemandWaitingForConnectionStop) {
                // Resumes downloading; the isRunning guard makes this do nothing if the downloader
                // is still running.
                startDownloadMissingAssets();
            }
        });
    }

    /**
     * Calls the page's showAboutThisTopic function and ignores its result.
     */
    public void showAboutThisTopic(){
        mWebview.evaluateJavascript("showAboutThisTopic();", null);
    }

}
