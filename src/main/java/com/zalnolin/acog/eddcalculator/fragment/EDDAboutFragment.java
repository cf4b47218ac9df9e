/*
 * Shows an about page in a web view, with a single button that dismisses the fragment, and opens
 * any link the page follows in a separately presented FMSSimpleWebBrowser. The caller configures
 * the page through setUrl and setSourceView before the view is built, since onCreateView reads
 * both. Without a URL, the bundled EDD about page is loaded.
 */
package com.zalnolin.acog.eddcalculator.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSWebView;

public class EDDAboutFragment extends FMSFragment implements FMSWebViewClientDelegate {

    private View mInflateView;
    private FMSWebView mWebViewAbout;
    private FMSButton mConfirmationButton;
    private String url;
    private View source;
    private boolean fullscreen = false;
    int width;
    int height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container, savedInstanceState);

        // The inflated view is kept across view recreation. A reused view is first detached from
        // its previous parent because Android will not add a view that already has one.
        if(mInflateView == null) {
            mInflateView = inflater.inflate(R.layout.eddcalc_about_layout, container, false);
        }
        else {
            // fragment has already inflated
            if(mInflateView.getParent() != null) {
                ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
            }
        }

        if (url == null) {
            url = "file:///android_asset/files/edd/edd_about.html";
        }

        mWebViewAbout = mInflateView.findViewById(R.id.webview_about);
        mWebViewAbout.loadUrl(url);
        mWebViewAbout.setWebViewClient(new FMSDelegatingWebViewClient(this));

        mConfirmationButton = mInflateView.findViewById(R.id.button_calcs);
        mConfirmationButton.setOnClickListener((view) -> {
            dismiss(true,null);
        });
        // With no source view, the triangle is hidden and the content layout gets full width and
        // height with weight 1, so it fills the container.
        if (source == null) {
            mInflateView.findViewById(R.id.triangle).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f
            );
            mInflateView.findViewById(R.id.edd_cald_layout).setLayoutParams(layoutParams);
        }

        return mInflateView;
    }

    /**
     * Puts the requested URL in the browser's "url" argument and presents the browser. Returning
     * true stops this web view from loading the link itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient fmsDelegatingWebViewClient, WebView webView, WebResourceRequest webResourceRequest) {

        FMSSimpleWebBrowser fw = new FMSSimpleWebBrowser();
        Bundle b = new Bundle();
        b.putString("url", webResourceRequest.getUrl().toString());
        fw.setArguments(b);

        this.present(fw, true, null);

        return true;
    }

    public void setFullscreen(boolean b) {
        fullscreen = b;
    }

    public void setSourceView(View v) {
        source = v;
    }

    public void setUrl(String s) {
        url = s;
    }
}
