package com.zalnolin.fmslib;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * What an FMSDelegatingWebViewClient asks its delegate; each method has a default.
 */
public interface FMSWebViewClientDelegate {
    /**
     * The default defers to the client's own WebViewClient behaviour, so a delegate overrides only
     * what it changes.
     */
    default boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
        return client.super_shouldOverrideUrlLoading(view, request);
    }

    default void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
        client.super_onPageFinished(view, url);
    }
}
