/*
 * Shows the terms of service as HTML in a web view, with an Accept button below it. The button
 * starts disabled. It is enabled in onPageFinished, which the delegating web view client calls
 * because this fragment is its delegate, so the terms cannot be accepted before the page has
 * loaded. Accepting records the choice in the shared terms data and asks the main activity to
 * update its launch state.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.acog.data.fragments.tos.ACOGTermsOfServiceData;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSWebView;

public class ACOGTermsOfServiceFragment extends DMPBaseFragment
    implements FMSWebViewClientDelegate {

    public ACOGTermsOfServiceData tosData;
    FMSWebView webViewTosContent;
    Button buttonAccept;

    // ****************************************************************** //
    // Public Methods
    // ****************************************************************** //

    public ACOGTermsOfServiceFragment() {

        super();

        // Fetched once, at construction. Both the HTML shown and the accepted flag go through this
        // shared instance.
        tosData = ACOGTermsOfServiceData.getInstance();
    }


    // ****************************************************************** //
    // Inherited Methods
    // ****************************************************************** //

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tos, container, false);

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        FMSNavigationBar navigationBar = view.findViewById(R.id.navigationBar);
        navigationBar.setTitle(getString(R.string.tos_title_terms_of_service));

        buttonAccept = view.findViewById(R.id.ButtonAccept);
        buttonAccept.setOnClickListener(v -> {
            tosData.setToSAccepted(true);

            // The cast requires the host activity to be the main activity.
            DMPMainActivity activity = (DMPMainActivity) getActivity();
            activity.updateLaunchState();
        });
        buttonAccept.setEnabled(false);

        webViewTosContent = view.findViewById(R.id.webViewTosContent);
        webViewTosContent.setWebViewClient(new FMSDelegatingWebViewClient(this));
        setWebViewContent(tosData.getHTML());
    }

    public void onPageFinished(FMSDelegatingWebViewClient delegatingWebViewClient,
                               WebView webView, String url) {
        buttonAccept.setEnabled(true);
    }

    // ****************************************************************** //
    // Private Methods
    // ****************************************************************** //

    private void setWebViewContent(String html) {

        // The HTML is loaded straight from the string as UTF-8 text/html, with no base URL and no
        // history URL.
        webViewTosContent.loadDataWithBaseURL(null, html, "text/html", "utf-8",
                                              null);
    }
}
