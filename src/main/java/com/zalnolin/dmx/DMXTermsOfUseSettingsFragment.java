/*
 * Shows the terms of use page in a WebView and decides where links on it open. Web links open in a
 * Custom Tab tinted with the app's primary color. Phone links open the dialer and the page is
 * reloaded. All other links load in the WebView itself.
 */
package com.zalnolin.dmx;

import androidx.browser.customtabs.CustomTabsIntent;
import com.syvirex.dmp.ui.DMPMainActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSWebView;


public class DMXTermsOfUseSettingsFragment extends DMXBaseSettingsFragment implements FMSWebViewClientDelegate {

    public FMSWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_dmx_terms_of_use_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.webView);
        // The delegating client passes URL decisions back to this fragment's
        // shouldOverrideUrlLoading.
        webView.setWebViewClient(new FMSDelegatingWebViewClient(this));
        webView.loadUrl(getString(R.string.mc_tos_url));

        getNavigationItem().setTitle(getString(R.string.dmx_settings_title_terms_of_use));
    }

    /**
     * Returning true stops the WebView from loading the URL itself. Every path that hands the link
     * to another app returns true.
     */
    @Override
    public boolean shouldOverrideUrlLoading(
            FMSDelegatingWebViewClient client,
            WebView view,
            WebResourceRequest request
    ) {
        if (request != null) {
            Uri uri = request.getUrl();

            if (uri != null) {
                String scheme = uri.getScheme();

                // A missing request, URI, scheme or activity falls through to false, so the
                // WebView loads the link as usual.
                if (scheme != null) {
                    DMPMainActivity activity = (DMPMainActivity)getActivity();

                    if (activity != null) {
                        // Java matches strings exactly, so only schemes written in lowercase reach
                        // these cases. Any other scheme also returns false.
                        switch (scheme) {
                            case "http":
                            case "https":
                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                builder.setToolbarColor(getResources().getColor(R.color.mcPrimaryColor));
                                builder.build().launchUrl(activity, uri);

                                return true;
                            case "tel":
                                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                activity.startActivity(intent);
                                // The page is reloaded after handing the number to the dialer.
                                view.reload();
                                return true;
                        }
                    }
                }
            }
        }

        return false;
    }

}
