/*
 * Hands WebView navigation and page-finished callbacks to a delegate when one is set, falling back
 * to the stock WebViewClient behaviour when the delegate is null.
 */
package com.zalnolin.fmslib;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that passes URL loading and page-finished events to its delegate.
 */
public class FMSDelegatingWebViewClient extends WebViewClient {
    public final FMSWebViewClientDelegate delegate;

    public FMSDelegatingWebViewClient(FMSWebViewClientDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (delegate != null) {
            // The client passes itself so the delegate can reach the stock handling through the
            // super_ methods, which outside code can't call through super.
            return delegate.shouldOverrideUrlLoading(this, view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (delegate != null) {
            delegate.onPageFinished(this, view, url);
            // Returning here leaves the stock onPageFinished to the delegate, which can call
            // super_onPageFinished if it needs it.
            return;
        }
        super.onPageFinished(view, url);
    }

    public final boolean super_shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    public final void super_onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
