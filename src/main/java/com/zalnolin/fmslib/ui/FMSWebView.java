package com.zalnolin.fmslib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Web view with JavaScript and DOM storage on, as the app's HTML content needs.
 */
public class FMSWebView extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public FMSWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }
}
