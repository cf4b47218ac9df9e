package com.zalnolin.fmslib.ui;

import android.os.Bundle;

/**
 * Activity showing an {@link FMSSimpleWebBrowser} for the intent's "url" (and optional "title") extra.
 */
public class FMSSimpleWebBrowserActivity extends FMSFragmentActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            final FMSSimpleWebBrowser browser = new FMSSimpleWebBrowser();
            final Bundle arguments = new Bundle();
            arguments.putString("url", getIntent().getStringExtra("url"));
            arguments.putString("title", getIntent().getStringExtra("title"));
            browser.setArguments(arguments);
            setRootFragment(browser);
        }
    }
}
