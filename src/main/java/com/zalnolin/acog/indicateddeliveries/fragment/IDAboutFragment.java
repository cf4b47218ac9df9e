/*
 * Shows one document in a web view on a screen with its own navigation bar. It either loads a URL
 * or renders an HTML string held in the same url field. The host sets the title, the URL or markup
 * and the two flags through the setters before the view is created, because onViewCreated and
 * initButtons read them only then. Links followed inside the page are not opened in place but
 * handed to an FMSSimpleWebBrowser presented over this fragment. Both the accept button and the
 * close item end the screen with dismiss.
 */
package com.zalnolin.acog.indicateddeliveries.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.util.ArrayList;

public class IDAboutFragment extends FMSFragment {
    // Constants
    public final static String WEB_DOCUMENT_BASE_URL = "app:htmlPage24";
    // UI

    private FMSNavigationBar navigationBar;
    private FMSWebView mWebViewAbout;	
    private boolean showAccept;
    private String title;
    private String url;
    private boolean showHtml;
    private View mInflateView;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept across view recreations, and a reused view is first detached
        // from its old parent, because Android refuses to add a view that already has one.
        if (mInflateView == null) {
            mInflateView = inflater.inflate(R.layout.id_about_layout, container, false);
        } else {
            if (mInflateView.getParent() != null) {
                ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
            }
        }

        return mInflateView;
    }

    @Override
    public void  onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initButtons();
        mWebViewAbout =  mInflateView.findViewById(R.id.webview_about);
        // With showHtml set, url holds markup rather than an address; relative references in it
        // resolve against WEB_DOCUMENT_BASE_URL, and no history URL is recorded.
        if (showHtml) {
            mWebViewAbout.loadDataWithBaseURL(WEB_DOCUMENT_BASE_URL, url, "text/html", "utf-8", null);
        } else {
            mWebViewAbout.loadUrl(url);
        }
        mWebViewAbout.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Open links in the in-app web browser.
                FMSSimpleWebBrowser webBrowser = new FMSSimpleWebBrowser();
                Bundle args = new Bundle();
                args.putString("url", url);
                webBrowser.setArguments(args);
                IDAboutFragment.this.present(webBrowser, true, null);
                // Returning true stops the web view from navigating itself, so the page stays put
                // while the presented browser shows the link.
                return  true;
            }
        });
        WebSettings wv = mWebViewAbout.getSettings();
        wv.setJavaScriptEnabled(true);
        wv.setDomStorageEnabled(true);
        wv.setAllowUniversalAccessFromFileURLs(true);
        wv.setAllowFileAccessFromFileURLs(true);
    }

    /*
     * Button Methods
     */

    private void initButtons() {
        // UI
        navigationBar = (FMSNavigationBar) mInflateView.findViewById(R.id.navigationBar);
        FMSButton acceptButton = (FMSButton) mInflateView.findViewById(R.id.button_accept);
        // Only one way out is offered: the accept button when showAccept is true, otherwise a
        // Close item on the right of the navigation bar.
        acceptButton.setVisibility(showAccept ? View.VISIBLE : View.GONE);
        acceptButton.setOnClickListener( v ->
           dismiss(true, null)
        );
        if (!showAccept) {
            Activity activity = getActivity();
            FMSBarButtonItem closeButton = new FMSBarButtonItem( activity, activity.getString(R.string.fms_close),
                    new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    dismiss(true, null);
                }
            });
            ArrayList<FMSBarButtonItem> buttonItems = new ArrayList<FMSBarButtonItem>();
            buttonItems.add(closeButton);
            navigationBar.setRightItems(buttonItems);
        }
        navigationBar.setTitle(title);
    }

    public void setShowAccept(boolean showAccept) {
        this.showAccept = showAccept;
    }

    public void setShowHtml(boolean showHtml) { this.showHtml = showHtml;}

    /**
     * Only stores the title, which reaches the navigation bar in initButtons, so a call after the
     * view exists shows up only when the view is created again.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) { this.url = url; }
}
