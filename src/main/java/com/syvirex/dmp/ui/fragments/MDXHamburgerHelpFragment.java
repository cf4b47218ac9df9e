/*
 * Shows a help screen with three buttons, each opening a different support web page whose address
 * is held in a string resource. The click handlers are wired after the base class finishes view
 * setup. All three go through openURL, which opens the page in a Custom Tab tinted with the app's
 * primary color.
 */
package com.syvirex.dmp.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.browser.customtabs.CustomTabsIntent;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

public class MDXHamburgerHelpFragment extends DMPBaseFragment {

    /********** Buttons *********/
    private FMSButton contentSupportButton;
    private FMSButton accessHelpButton;
    private FMSButton technicalIssueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_mdx_help, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        contentSupportButton = v.findViewById(R.id.contentSupportButton);
        // Each button routes its click through the library's debouncing listener to openURL,
        // passing its own URL resource.
        contentSupportButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                openURL(R.string.mdx_help_content_support_url);
            }
        });

        accessHelpButton = v.findViewById(R.id.accessHelpButton);
        accessHelpButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                openURL(R.string.mdx_help_access_help_url);
            }
        });

        technicalIssueButton = v.findViewById(R.id.technicalIssueButton);
        technicalIssueButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                openURL(R.string.mdx_help_technical_issue_url);
            }
        });
    }

    /**
     * Takes a string resource ID rather than a URL. The resource text is parsed as a Uri and
     * launched from the fragment's activity.
     */
    private void openURL(int stringResource) {
        CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
        // Tints the tab's toolbar with the app's primary color so the browser view matches the
        // app.
        customTabsIntent.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));
        CustomTabsIntent helpURLCustomTabs = customTabsIntent.build();

        helpURLCustomTabs.launchUrl(getActivity(), Uri.parse(getString(stringResource)));
    }
}
