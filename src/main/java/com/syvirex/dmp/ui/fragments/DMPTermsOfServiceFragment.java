package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.tos.DMPTermsOfServiceData;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSWebView;

/**
 * The Fragment loads the terms of service HTML into a WebView
 * You can call tosData to retrieve the text of the terms of service
 */
public class DMPTermsOfServiceFragment extends DMPBaseFragment implements FMSWebViewClientDelegate {

    /**
     * The shared data instance; accepting the terms of service is recorded there.
     */
    public DMPTermsOfServiceData tosData = DMPTermsOfServiceData.getInstance();

    /**********************************************************************************************
     * non-Static Properties
     *********************************************************************************************/

    /**
     * The Button used to accept the TOS
     */
    Button buttonAccept;

    /**
     * The WebView which displays the content of the TOS
     */
    FMSWebView webViewTosContent;


    /**********************************************************************************************
     * FMSWebViewClientDelegate implementation
     *********************************************************************************************/

    @Override
    public void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
        // Accepting becomes possible only after the terms of service page has finished loading.
        buttonAccept.setEnabled(true);
    }


    /**********************************************************************************************
     * Fragment Override
     *********************************************************************************************/

    /**
     * Load the TOS into the WebView
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return The View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_tos, container, false);

        buttonAccept = result.findViewById(R.id.ButtonAccept);
        // Acceptance is stored before updateLaunchState so the activity sees the new state.
        buttonAccept.setOnClickListener(view -> {
            tosData.setToSAccepted(true);
            ((DMPMainActivity) getActivity()).updateLaunchState();

        });
        // Stays disabled until onPageFinished enables it.
        buttonAccept.setEnabled(false);

        webViewTosContent = (FMSWebView) result.findViewById(R.id.webViewTosContent);
        // The delegating client forwards page callbacks to this fragment, which is how
        // onPageFinished is reached.
        webViewTosContent.setWebViewClient(new FMSDelegatingWebViewClient(this));

        String tosHTML = tosData.getHTML();
        // The content is loaded after the client is set, so the finish callback is received.
        setWebViewContent(tosHTML);
        return result;
    }

    /**********************************************************************************************
     * Private Methods
     *********************************************************************************************/

    private void setWebViewContent(String content) {
        // Uses no base URL and no history URL; the string is loaded as UTF-8 HTML.
        webViewTosContent.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }
}
