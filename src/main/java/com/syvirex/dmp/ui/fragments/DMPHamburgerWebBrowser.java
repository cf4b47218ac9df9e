/*
 * Hosts a library simple web browser inside the hamburger panel. After the view is created it
 * installs a white close button in the right bar, which calls the main activity's hamburger-close
 * handler. It intercepts http and https navigations and opens them in a Custom Tab tinted with the
 * app's primary color instead of inside the WebView. Other schemes, null requests, or a missing
 * activity return false, which leaves loading to the WebView.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;

import java.util.ArrayList;
import java.util.List;

public class DMPHamburgerWebBrowser extends FMSSimpleWebBrowser  {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close button is installed only when a navigation controller is present; without one,
        // the right items are left as the base class set them.
        if (getNavigationController() != null) {
            getNavigationItem().setRightItems(getRightItems());
        }
    }

    protected FMSBarButtonItem newCloseBarButtonItem(FMSDebouncingOnClickListener l) {
        Activity activity = this.getActivity();
        // The button uses the fms_x drawable with the fms_close string as its label. It needs an
        // attached activity, because getActivity() is dereferenced directly.
        FMSBarButtonItem backButton = new FMSBarButtonItem(activity, activity.getResources().getDrawable(R.drawable.fms_x), activity.getString(R.string.fms_close), l);
        backButton.setTintColor(FMSUtils.webColor("#ffffff"));
        return  backButton;
    }

    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<FMSBarButtonItem>();
        FMSBarButtonItem item = newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPMainActivity activity = (DMPMainActivity)getActivity();
                activity.handleHamburgerClose();
            }
        });
        items.add(item);
        return items;
    }


    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient delegator, WebView view, WebResourceRequest request) {
        if (request != null) {
            Uri uri = request.getUrl();
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                    // If the fragment has no activity, the method falls through to false, so the
                    // WebView loads the link itself rather than dropping it.
                    DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();
                    if (activity != null) {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));

                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(activity, uri);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
