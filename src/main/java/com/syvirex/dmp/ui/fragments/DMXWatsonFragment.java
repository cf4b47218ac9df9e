/*
 * Hosts a web-based answer widget in a WebView with its own navigation bar, which holds reload and
 * close buttons. The page URL carries a trusted app token as the "jws" query parameter, and the
 * fragment registers itself as a JavaScript bridge named "DMX". After each page load, a script
 * forwards the page's message events to postMessage. postMessage maps a requested article to a
 * local document on a background thread, then dismisses this fragment and opens the document, or
 * opens a search when the lookup response is unsuccessful.
 */
package com.syvirex.dmp.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;

import org.json.JSONObject;

public class DMXWatsonFragment extends DMPBaseFragment implements FMSWebViewClientDelegate {
    /**
     * Inflated once and reused, so the WebView and its loaded page survive view recreation.
     */
    View rootView;
    FMSWebView webView;
    FMSNavigationBar navigationBar;
    /**
     * Guards the one-time setup in onViewCreated, because the reused root view already has its
     * client, page and buttons.
     */
    boolean firstRun = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dmx_watson, container, false);
        }
        return rootView;
    }

    private void fetchTokenAndLoadWebView() {
        DMPApplication app = DMPApplication.getInstance();
        // Builds the widget URL from the base URL resource plus a token requested for type "mmx";
        // reload calls this again, so the token is requested again each time.
        Uri.Builder builder = Uri.parse(app.getString(R.string.dmx_watson_widget_base_url)).buildUpon();
        String token = app.getTrustedAppTokenForType("mmx");
        builder.appendQueryParameter("jws", token);
        String urlString = builder.build().toString();

        webView.loadUrl(urlString);

        // Exposes postMessage() to the page's scripts under the name "DMX".
        webView.addJavascriptInterface(DMXWatsonFragment.this, "DMX");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up on every call, and with the reused root they resolve to the same
        // instances.
        webView = view.findViewById(R.id.webView);
        navigationBar = view.findViewById(R.id.navigationBar);

        if (firstRun) {
            firstRun = false;

            // The delegating client reports page events back to this fragment, which is how
            // onPageFinished gets called.
            webView.setWebViewClient(new FMSDelegatingWebViewClient(this));
            fetchTokenAndLoadWebView();

            WebSettings webSettings = webView.getSettings();
            if (webSettings != null) {
                webSettings.setDomStorageEnabled(true);
            }

            // Requires the host to be DMPMainActivity; otherwise the cast fails.
            DMPMainActivity activity = (DMPMainActivity) getActivity();

            FMSBarButtonItem closeItem = new FMSBarButtonItem(activity, activity.getString(R.string.fms_close), new FMSDebouncingOnClickListener() {
                @Override public void doClick(View v) {
                    dismiss(true, null);
                }
            });
            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
            rightItems.add(closeItem);
            navigationBar.setRightItems(rightItems);

            final FMSBarButtonItem reloadItem = new FMSBarButtonItem(activity, activity.getString(R.string.fms_reload), new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    // Reload builds the URL and loads it again only when online; offline it shows
                    // an alert and leaves the current page in place.
                    if (FMSUtils.isOnline()) {
                        fetchTokenAndLoadWebView();
                    } else {
                        FMSAlertController dialog = new FMSAlertController(activity, R.string.dmp_watson_unavailable_offline_title, R.string.dmp_watson_unavailable_offline_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        dialog.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                        dialog.show();
                    }
                }
            });
            ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();
            leftItems.add(reloadItem);
            navigationBar.setLeftItems(leftItems);
        }
    }

    @Override
    public void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
        // Forwards the page's 'message' events to postMessage(). Each call installs another listener.
        String js = "javascript:window.addEventListener('message',e => { DMX.postMessage(JSON.stringify(e.data)) })";
        webView.evaluateJavascript(js, null);
    }

    // Called from the page; handles navigation requests to in-depth or quick answer documents.
    //
    @JavascriptInterface
    public void postMessage(String messageJson) {
        // Every message is logged before it is parsed.
        FMSLog.v(messageJson);
        try {
            // name and title are read with getString, so a message missing either one throws, is
            // caught by the outer catch, and causes no navigation.
            JSONObject json = new JSONObject(messageJson);
            final String name = json.getString("name");
            final String title = json.getString("title");
            if (name.equals("MDXWatsonExternalNavigate")) {
                final String navType = json.getString("navType");
                String tempDocId = null;
                String anchor = null;

                // indepthAnswers requires indepthAnswersDocId. quickAnswers prefers that id when
                // it is present and non-empty (optString gives an empty string when it is absent)
                // and otherwise requires quickAnswersDocId. Any other navType leaves the id null,
                // and nothing happens. The chosen tab is passed on as a switchTab script used as
                // the document anchor.
                if (navType.equals("indepthAnswers")) {
                    tempDocId = json.getString("indepthAnswersDocId");
                    anchor = "switchTab('in-depth');";
                    DMPAmplitudeAnalytics.logEvent("Watson - navigate_clicked", "affordance", "indepthAnswers");
                } else if (navType.equals("quickAnswers")) {
                    tempDocId = json.optString("indepthAnswersDocId");
                    if(TextUtils.isEmpty(tempDocId)) {
                        tempDocId = json.getString("quickAnswersDocId");
                    }
                    anchor = "switchTab('quick-answers');";
                    DMPAmplitudeAnalytics.logEvent("Watson - navigate_clicked", "affordance", "quickAnswers");
                }
                final String articleId = tempDocId;
                final String tabScript = anchor;

                // The lookup does blocking network I/O through execute(), so it runs on its own
                // new thread.
                if (!TextUtils.isEmpty(articleId)) {
                    new Thread(() -> {
                        try {
                            // Convert DMXWatson articleId to MDXWatsons MMX connected article id
                            Uri.Builder builder = Uri.parse(getResources().getString(R.string.dmp_watson_widget_mmx_base_url)).buildUpon();
                            // The article id becomes the last path segment of the mapping URL; the
                            // id found at article.id in the response is the one used locally.
                            builder.appendPath(articleId);
                            String urlString = builder.build().toString();
                            Request.Builder b = new Request.Builder();
                            b.url(urlString);
                            Request request = b.build();
                            Response response = DMPApplication.getInstance().sharedHttpClient().newCall(request).execute();
                            if (response.isSuccessful()) {
                                String json1;
                                // try-with-resources closes the body once its text has been read.
                                try (ResponseBody b1 = response.body()) {
                                    json1 = b1.string();
                                }
                                JSONObject articleJson = new JSONObject(json1).getJSONObject("article");
                                String mmxArticleId = articleJson.getString("id");

                                // Check against all available content sources, return the first one valid
                                for (String contentId : DMPApplication.getInstance().getContentIds()) {
                                    DMPDocumentId documentId = new DMPDocumentId(contentId, mmxArticleId);
                                    // A packed id of 0 means there is no document for this content
                                    // id. The first non-zero one is opened after the fragment is
                                    // dismissed, and the thread ends there. If no content id
                                    // matches, nothing is shown and the fragment stays open.
                                    if (documentId.getPackedId() != 0) {
                                        dismiss(true, () -> {
                                            DMPMainActivity activity = (DMPMainActivity) getActivity();
                                            activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, tabScript, null, null, true, null);
                                        });
                                        return;
                                    }
                                }
                            } else {
                                // An unsuccessful lookup response falls back to a search for the
                                // message's title.
                                dismiss(true, () -> {
                                    // Show the search shortly after dismissing
                                    final Handler handler = new Handler();
                                    handler.postDelayed(() -> {
                                        DMPMainActivity activity = (DMPMainActivity) getActivity();
                                        if (activity != null) {
                                            activity.showSearchFragment(title, false);
                                        }
                                    }, 200);
                                });
                            }
                        } catch (Exception ex) {
                            // Any failure during the lookup is only printed, and the screen does
                            // not change.
                            ex.printStackTrace();
                        }
                    }).start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
