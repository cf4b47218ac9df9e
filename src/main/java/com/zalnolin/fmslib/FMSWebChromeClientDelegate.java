package com.zalnolin.fmslib;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * What an FMSDelegatingWebChromeClient asks its delegate; each method has a default.
 */
public interface FMSWebChromeClientDelegate {
    default boolean onConsoleMessage(FMSDelegatingWebChromeClient client, ConsoleMessage consoleMessage) {
        return client.super_onConsoleMessage(consoleMessage);
    }

    default boolean onJsAlert(FMSDelegatingWebChromeClient client, WebView view, String url, String message, JsResult result) {
        return client.super_onJsAlert(view, url, message, result);
    }

    default void onShowCustomView(FMSDelegatingWebChromeClient client, View view, WebChromeClient.CustomViewCallback callback) {
    }

    default void onHideCustomView(FMSDelegatingWebChromeClient client) {
    }
}
