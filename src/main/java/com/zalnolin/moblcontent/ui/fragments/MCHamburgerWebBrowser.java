/*
 * Web browser fragment for hamburger menu pages that keeps ordinary page loads in the WebView but
 * sends tel links to the dialer and http or https links to a Custom Tab. When it sits inside a
 * navigation controller, onViewCreated replaces the bar's right items with a single white close
 * button that calls doBack.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.google.android.gms.common.api.internal.zabu;

import java.util.ArrayList;
import java.util.List;

public class MCHamburgerWebBrowser extends FMSSimpleWebBrowser
{

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Without a navigation controller the inherited bar setup is left unchanged.
        if (getNavigationController() != null)
        {

            zabu navigationItem = getNavigationItem();
            List<FMSBarButtonItem> rightButtonItems = new ArrayList<>();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBack();
                }
            };

            FragmentActivity activity = getActivity();

            ImageView imageView = new ImageView(activity);
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.fms_x));

            imageView.setColorFilter(Color.parseColor("#ffffff"));

            FMSBarButtonItem barButtonItem = new FMSBarButtonItem(activity, imageView);
            barButtonItem.setOnClickListener(listener);

            // The list holds only this close button, and zad is assigned a new list rather than
            // appended to, so any earlier items are replaced.
            rightButtonItems.add(barButtonItem);

            // Apply the right items and refresh the navigation bars
            navigationItem.zad = new ArrayList<>(rightButtonItems);
            ((FMSNavigationController) navigationItem.zab).updateBars();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the WebView load the url itself. That is the result for a missing
        // request, url, scheme or activity, and for any scheme other than tel, http and https.
        if (request == null) {
            return false;
        }

        Uri uri = request.getUrl();
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }

        MCMainActivity mainActivity = (MCMainActivity) getActivity();
        if (mainActivity == null) {
            return false;
        }

        // The string switch is case-sensitive, so a scheme such as HTTP would not match and would
        // load in the WebView.
        switch (scheme) {
            case "tel": {
                Intent newIntent = new Intent(Intent.ACTION_DIAL, uri);
                try {
                    mainActivity.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    // No app available to handle the dial request
                }
                // Reloads the current page after handing the number to the dialer, whether or not
                // an app took the intent; returning true stops the WebView from navigating to the
                // tel url.
                view.reload();
                return true;
            }

            case "http":
            case "https": {
                CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder();
                customTabsIntentBuilder.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));
                CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
                // The page is opened by the Custom Tab, and returning true keeps the WebView on
                // its current page.
                customTabsIntent.launchUrl(mainActivity, uri);
                return true;
            }
        }

        return false;
    }
}
