/*
 * Shows a bundled HTML page of Dyna AI tips in a web view, below a navigation bar with a fixed
 * title and a close button. The web view's client delegates back to this fragment. The fragment
 * hands mailto links to the email action and leaves every other URL to the client's default
 * handling.
 */
package com.zalnolin.moblcontent.ui.fragments;

import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.DMPApplication;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.controllers.vReader.DocumentWebViewClient;
import com.zalnolin.dmx.DMXClickListener;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.util.ArrayList;
import java.util.Arrays;

public class DMXDynaAITipsFragment extends DMPBaseFragment implements FMSWebViewClientDelegate {
    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // Inflated without attaching; the container attaches the returned view.
        return layoutInflater.inflate(R.layout.fragment_dmx_dyna_ai_learn_more, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        DMPApplication mCApplication = DMPApplication.getInstance();
        FMSWebView fMSWebView = (FMSWebView) view.findViewById(R.id.webView);
        FMSNavigationBar fMSNavigationBar = (FMSNavigationBar) view.findViewById(R.id.navigationBar);
        fMSNavigationBar.setTitle("Tips for using Dyna AI");
        fMSNavigationBar.setRightItems(getRightItems());
        // Routes URL loading through shouldOverrideUrlLoading below.
        fMSWebView.setWebViewClient(new FMSDelegatingWebViewClient(this));
        // The dark page loads when getSystemDarkMode returns 32, and any other value loads the
        // light page.
        fMSWebView.loadUrl(mCApplication.getSystemDarkMode() == 32 ? "file:///android_asset/files/dyna_ai_tips_dark.html" : "file:///android_asset/files/dyna_ai_tips.html");
    }

    @Override // com.zalnolin.moblcontent.ui.fragments.MCBaseFragment
    public final ArrayList<FMSBarButtonItem> getRightItems() {
        // A single close button, built with the base class helper.
        return new ArrayList<>(Arrays.asList(newCloseBarButtonItem(new DMXClickListener(this, 16))));
    }

    @Override // com.zalnolin.fmslib.FMSWebViewClientDelegate
    public final boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient fMSDelegatingWebViewClient, WebView webView, WebResourceRequest webResourceRequest) {
        Uri url = webResourceRequest.getUrl();
        // A null URL or any scheme other than mailto falls through to default handling. For a
        // mailto link, returning true tells the web view not to load it itself.
        if (url == null || !"mailto".equals(url.getScheme())) {
            return fMSDelegatingWebViewClient.super_shouldOverrideUrlLoading(webView, webResourceRequest);
        }
        DocumentWebViewClient.startEmailAction(getActivity(), url.toString());
        return true;
    }
}
