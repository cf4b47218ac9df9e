/*
 * Shows one document in a fragment's WebView and handles what the page asks of the app. The
 * constructor records the document in history, picks the database manager for its content id, sets
 * up the WebView and registers this object as the delegate for the WebView's client callbacks.
 * loadContent must be called next: it renders the document's HTML, starts fetching any missing
 * assets and takes over the back key. Link taps come back through shouldOverrideUrlLoading, which
 * opens other documents, the in-app browser or system apps depending on the URL scheme, while
 * changeImgSrc swaps an image inside the loaded page.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.view.MenuHostHelper;

import com.amplitude.api.MiddlewareRunner;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDelegatingWebChromeClient;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSException;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSWebChromeClientDelegate;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCBookmark;
import com.zalnolin.moblcontent.data.MCBookmarkStorage;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCHistoryStorage;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.fragments.MCDocumentFragment;
import com.zalnolin.moblcontent.updates.model.MCOnDemandAssetsDownloader;
import com.google.android.gms.dynamite.zzf;

import io.sentry.JsonObjectWriter;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements both delegate interfaces so that navigation requests and JavaScript alerts from the
 * WebView are handled by this one object.
 */
public class MCDocumentController implements FMSWebViewClientDelegate, FMSWebChromeClientDelegate {
    @SuppressWarnings("unused")
    @NonNull
    public final MCMainActivity activity;
    @NonNull
    public final MCDocument document;
    @NonNull
    public final MCDocumentFragment fragment;
    @NonNull
    public final FMSWebView webView;
    @NonNull
    public final MiddlewareRunner storageHelper;
    public final zzf telemetry;
    public final MCSQLiteDatabaseManager sqLiteDatabaseManager;
    public String searchValue;
    /**
     * Created on first need by startDownloadMissingAssets and kept, so a later call can tell
     * whether a download is still running.
     */
    public MCOnDemandAssetsDownloader assetDownloadManager;
    /**
     * Replaced by each startDownloadMissingAssets call that finds assets to download.
     */
    public FMSNotificationCenter.Observer notificationObserver;

    public MCDocumentController(@NonNull MCDocumentFragment fragment, @NonNull View fragmentView, @NonNull MCDocument document) {
        this.document = document;
        this.fragment = fragment;
        // The fragment must be attached to an MCMainActivity here, because getActivity returns
        // null for a detached fragment and the cast needs that activity type.
        activity = (MCMainActivity) this.fragment.getActivity();

        MCDocumentId documentId = document.documentId;
        webView = fragmentView.findViewById(R.id.document_article_webview);
        TextView titleTextView = fragmentView.findViewById(R.id.document_title_textview);

        MCBookmarkStorage bookmarkStorage = MCBookmarkStorage.getInstance();

        MCHistoryStorage hs = MCHistoryStorage.getInstance();
        // Times the history write and logs it only when it takes more than 10 ms: 14 ms is logged,
        // 8 ms is not.
        long t = System.currentTimeMillis();
        hs.addToHistory(documentId, document.title);
        long delta = System.currentTimeMillis() - t;
        if (delta > 10) {
            FMSLog.i("MCDocumentController() : addToHistory took "+delta+"ms");
        }

        // The manager is chosen per content id, and loadContent reads the document's HTML through
        // it.
        sqLiteDatabaseManager = MCSQLiteDatabaseManager.getInstanceForContentId(documentId.contentId);
        storageHelper = MiddlewareRunner.getInstance();
        telemetry = zzf.getInstance();

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The delegating clients pass the WebView's callbacks on to this controller's onJsAlert
        // and shouldOverrideUrlLoading.
        webView.setWebViewClient(new FMSDelegatingWebViewClient(this));
        webView.setWebChromeClient(new FMSDelegatingWebChromeClient(this));

        // Set web view settings
        WebSettings settings = webView.getSettings();

        // JavaScript must stay on for the page's own scripts and for the changeImgSrc call.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom still works, but no on-screen zoom buttons are shown.
        settings.setDisplayZoomControls(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);


        // Consuming every long press stops the WebView's default long-press behaviour.
        webView.setOnLongClickListener(v -> true);


        titleTextView.setText(document.title);

        MCBookmark newBookmark = new MCBookmark(documentId, document.title, new Date());
        @SuppressWarnings("UnusedAssignment") boolean isBookmark = bookmarkStorage.getBookmarks().contains(newBookmark);
    }


    /**
     * Calls a changeImgSrc function that the page must define, passing both arguments as quoted
     * strings; for imgNumber 3 the script starts changeImgSrc('3',. The callback gets the script's
     * result as a JSON string, so only a literal false counts as failure, and null means nothing
     * came back.
     */
    public void changeImgSrc(final Integer imgNumber, final String base64) {
        ValueCallback<String> handshakeCallback = value -> {
            try {
                if (value != null) {
                    if (value.equals("false")) {
                        FMSLog.i("Failed to change " + imgNumber);
                    }
                } else {
                    FMSLog.i("No return from changeImgSrc");
                }
            } catch (Exception e) {
                FMSException.warning(e);
            }
        };

        String SET_SRC = "changeImgSrc('" + imgNumber.toString() + "','" + base64 + "');";

        webView.evaluateJavascript(SET_SRC, handshakeCallback);
    }

    public void loadContent() {
        String htmlContent = document.getHtmlContent(sqLiteDatabaseManager, null);
        // A base URL that ends in the separator makes relative paths in the HTML resolve inside
        // the data directory, so img/a.png is looked up under that path.
        String contentURL = "file:///" + MiddlewareRunner.getvReaderDataPath()
                + File.separator;
        String mimeType = "text/html";
        String encoding = "utf-8";
        String historyUrl = null;

        webView.loadDataWithBaseURL(contentURL, htmlContent, mimeType, encoding, historyUrl);

        // Asset downloads start once the page load has been requested, and the page can be
        // rendered before they finish.
        startDownloadMissingAssets();

        // The key action is not checked, so the down and the up event of one back press are both
        // consumed, and removal only happens while the fragment reports itself visible.
        View.OnKeyListener keyListener = (v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    FMSLog.v("onKey Back key pressed");
                    if (fragment.isVisible()) {
                        fragment.removeFromMainActivity();
                    }
                    return true;
                }
                return false;
        };
        webView.setOnKeyListener(keyListener);
    }

    @Override
    public boolean onJsAlert(FMSDelegatingWebChromeClient webChromeClient, WebView view, String url, String message, JsResult result) {
        // The dialog cannot be cancelled, so OK is the only way out and it always confirms the
        // JsResult. Returning true tells the WebView that the alert is handled here, and the
        // page's script waits until the result is confirmed.
        new AlertDialog.Builder(activity)
                .setTitle(document.title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                .setCancelable(false)
                .create()
                .show();
        return true;
    }

    /**
     * Returns the handled flag, which is true on every path, so the WebView never navigates by
     * itself. Links with unknown schemes, no scheme, or a document id that cannot be resolved are
     * dropped without any message.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        Uri uri = request.getUrl();
        String strUrl = uri.toString();

        boolean handled = true;
        Context context = view.getContext();
        String scheme = uri.getScheme();
        if (scheme != null) {
            switch (scheme) {
                case "dmpe":
                    // External link
                    String s = uri.getHost();

                    // Find the first content ID that works
                    MCDocumentId docId = null;
                    // The URL host is tried against each content id in the order getContentIds
                    // gives, and the first one that yields a nonzero packedId is used.
                    for (String cid : ((MCApplication) FMSApplication.getInstance()).getContentIds()) {
                        //noinspection deprecation
                        MCDocumentId id = new MCDocumentId(cid, s);
                        if (id.packedId() != 0) {
                            docId = id;
                            break;
                        }
                    }

                    // If we couldn't create an ID from any content ID, then we won't be able to look up the ID
                    if (docId == null) {
                        break;
                    }

                    // Extract anchor
                    String frag = uri.getFragment();
                    // A fragment sec2 becomes the anchor #sec2, and a URL without a fragment
                    // passes a null anchor.
                    String anchor = frag != null ? "#" + frag : null;
                    String term = null;

                    activity.openDocumentWithAnchorTitleAndSearchTerm(docId, anchor, null, term, fragment.getNavigationController());
                    break;

                case "dmpr":
                    // Link of the form dmpr://<document id>#<anchor>, resolved against the default content ID

                    String docIDString = strUrl.replace("dmpr://", "");
                    if (docIDString.split("#")[0].length() > 0) {
                        try {
                            int documentId = Integer.parseInt(docIDString.split("#")[0]);
                            String anchor2 = "";
                            if (docIDString.split("#").length > 1) {
                                anchor2 = docIDString.split("#")[1];
                            }

                            // Unlike dmpe links, which try every content id, dmpr ids are always
                            // resolved against the default content id.
                            String defaultContentId = ((MCApplication) FMSApplication.getInstance()).getDefaultContentId();
                            docId = new MCDocumentId(defaultContentId, documentId);

                            activity.openDocumentWithAnchorTitleAndSearchTerm(docId, anchor2, null, null, fragment.getNavigationController());

                            // Feed the telemetry service
                            Map<String, String> referringArticle = new LinkedHashMap<>();
                            referringArticle.put("document-id", String.valueOf(documentId));

                            referringArticle.put("content-id", defaultContentId);
                            referringArticle.put("syvirex-id", docId.moblId());

                            referringArticle.put("mobl-id", docId.moblId());

                            if (anchor2 != null && anchor2.length()>0)
                                referringArticle.put("anchor", anchor2);

                            JsonObjectWriter.addEntry("dm-opened-from-results", referringArticle);

                        } catch (NumberFormatException ex) {
                            ex.printStackTrace(); // handle the exception
                        }

                    }

                    break;
                case "http":
                case "https": {
                    // Web links open in the activity's browser view instead of replacing the
                    // document in this WebView.
                    activity.showWebBrowser(uri);
                    break;
                }
                case "video": {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String url = strUrl.replace("video:", "");
                    i.setDataAndType(Uri.parse(url), "video/*");
                    activity.startActivity(Intent.createChooser(i, "Video view"));
                    break;
                }

                case "mailto": {
                    try {
                        // ACTION_SEND with text/plain lists apps that accept shared text. The text
                        // after mailto:, including any query part, becomes the only recipient.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{strUrl.replace("mailto:", "")});
                        context.startActivity(Intent.createChooser(i, "Choose Email Client"));
                    } catch (Exception ex) {
                        // If no app can be started, an error dialog with a single Close button is
                        // shown, and its null listener only dismisses the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Your device does not support email sending").setTitle("Error");

                        builder.setNegativeButton("Close", null);

                        builder.show();
                    }
                    break;
                }

                case "tel":
                    try {
                        // The whole tel: URL goes to the dialer, which shows the number without
                        // placing the call.
                        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_DIAL,
                                Uri.parse(strUrl)), "Phone call..."));
                    } catch (Exception ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Your device does not support phone calling").setTitle("Error");

                        builder.setNegativeButton("Close", null);
                        builder.show();
                    }
                    break;
            }
        }
        return handled;
    }

    public void startDownloadMissingAssets() {
        // With nothing to fetch, no observer is registered and no downloader is created.
        if (document.getAssetsToDownload().isEmpty()) {
            return;
        }
        notificationObserver = MenuHostHelper.getInstance().addObserver(
                "MCNotification", notification -> {
                         // The notification payload is cast to the downloader's Message type, and
                         // the status is only logged.
                         MCOnDemandAssetsDownloader.Message status = (MCOnDemandAssetsDownloader.Message) notification.rep;
                         FMSLog.i("MCDocumentController: MCOnDemandAssetsDownloader %s", String.valueOf(status));
        });

        // An idle downloader, whether new or kept from an earlier call, gets the current asset
        // list and starts. A downloader that is still running is left alone, so its item list is
        // not replaced.
        if (assetDownloadManager == null || !assetDownloadManager.isRunning) {
            if (assetDownloadManager == null) {
                assetDownloadManager = new MCOnDemandAssetsDownloader(document.documentId.contentId);
            }
            assetDownloadManager.itemsForDownload = document.getAssetsToDownload();
            assetDownloadManager.startDownload();
        }
    }
}
