/*
 * Shows a help page bundled in the app's assets in a web view, under a navigation bar titled
 * "Learn More" with one close button on the right. Which page is loaded depends on the system
 * dark-mode value read when the view is created. Link navigation in the page comes back through
 * the delegating client to shouldOverrideUrlLoading, which hands mailto links to an email action
 * and leaves every other URL to the client's default handling.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.controllers.vReader.DocumentWebViewClient;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.util.ArrayList;

public class DMXDynaAILearnMoreFragment extends DMPBaseFragment implements FMSWebViewClientDelegate {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DMPApplication application = DMPApplication.getInstance();
        FMSWebView webView = (FMSWebView) view.findViewById(R.id.webView);
        FMSNavigationBar navigationBar = (FMSNavigationBar) view.findViewById(R.id.navigationBar);
        navigationBar.setTitle("Learn More");
        navigationBar.setRightItems(getRightItems());
        // Wraps this fragment as the delegate, which is how link navigation reaches
        // shouldOverrideUrlLoading below; it is set before loadUrl so the client is in place for
        // the whole page.
        webView.setWebViewClient(new FMSDelegatingWebViewClient(this));
        // 32 is the night-mode flag of the system UI mode
        String url = application.getSystemDarkMode() == 32?"file:///android_asset/files/dyna_ai_learn_more_dark.html":"file:///android_asset/files/dyna_ai_learn_more.html";
        webView.loadUrl(url);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dmx_dyna_ai_learn_more, container, false);
    }

    @Override
    public ArrayList<FMSBarButtonItem> getRightItems() {
        // The debounced close action pops this fragment with true as the argument; if no
        // navigation controller is found the tap does nothing.
        FMSBarButtonItem barButtonItem = newCloseBarButtonItem(new FMSDebouncingOnClickListener() { @Override public void doClick(View v) {
            FMSNavigationController navigationController = getNavigationController();
            if (navigationController!=null){
                navigationController.popFragment(true);
            }
        }});
        ArrayList<FMSBarButtonItem> items = new ArrayList<>();
        items.add(barButtonItem);
        return items;
    }

    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Only mailto links are taken over: the full URI text goes to the email action and
        // returning true stops the web view from loading it. A null URI or any other scheme falls
        // through to the default.
        if (uri!=null && "mailto".equals(uri.getScheme())){
            DocumentWebViewClient.startEmailAction(getActivity(), uri.toString());
            return true;
        }
        return client.super_shouldOverrideUrlLoading(view, request);
    }
}
