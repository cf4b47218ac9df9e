/*
 * Adapts WebView's chrome callbacks to an optional delegate object. Five callbacks hand the event
 * to the delegate together with this client: the ConsoleMessage form of onConsoleMessage,
 * onJsAlert, onHideCustomView and both onShowCustomView variants. Passing this client lets the
 * delegate call super_onConsoleMessage or super_onJsAlert to reach the base WebChromeClient
 * behavior. Every other override calls the base implementation whether or not a delegate is set.
 * The delegate is fixed at construction, and with a null delegate each override behaves like a
 * plain WebChromeClient.
 */
package com.zalnolin.fmslib;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public final class FMSDelegatingWebChromeClient extends WebChromeClient {
	
	/**
	 * Declared as Object but only ever assigned from the constructor's FMSWebChromeClientDelegate
	 * parameter, so the casts in the forwarding methods hold. A null value selects base behavior
	 * in every override.
	 */
	public final Object delegate;
	
	/**
	 * A null argument is accepted and makes each callback fall through to the base class.
	 */
	public FMSDelegatingWebChromeClient(FMSWebChromeClientDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Both branches here, and in every other override that does not forward, call the same base
	 * method, so the delegate check changes nothing yet. To route such a callback to the delegate,
	 * change only the non-null branch.
	 */
	@Override
	public final Bitmap getDefaultVideoPoster() {
		if (delegate != null) {
			return super.getDefaultVideoPoster();
		}
		return super.getDefaultVideoPoster();
	}
	@Override
	public final View getVideoLoadingProgressView() {
		if (delegate != null) {
			return super.getVideoLoadingProgressView();
		}
		return super.getVideoLoadingProgressView();
	}
	@Override
	public final void getVisitedHistory(ValueCallback<String[]> callback) {
		if (delegate != null) {
			super.getVisitedHistory(callback);
			return;
		}
		super.getVisitedHistory(callback);
	}
	@Override
	public final void onCloseWindow(WebView window) {
		if (delegate != null) {
			super.onCloseWindow(window);
			return;
		}
		super.onCloseWindow(window);
	}
	@Override
	public final void onConsoleMessage(String message, int lineNumber,
			String sourceID) {
		if (delegate != null) {
			super.onConsoleMessage(message, lineNumber, sourceID);
			return;
		}
		super.onConsoleMessage(message, lineNumber, sourceID);
	}
	@Override
	public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (delegate != null) {
			// The delegate's boolean is returned straight to WebView in place of the base result.
			// It receives this client first so it can fall back through super_onConsoleMessage
			// when it has nothing of its own to do.
			return ((FMSWebChromeClientDelegate)delegate).onConsoleMessage(this, consoleMessage);
		}
		return super.onConsoleMessage(consoleMessage);
	}
	@Override
	public final boolean onCreateWindow(WebView view, boolean dialog,
			boolean userGesture, Message resultMsg) {
		if (delegate != null) {
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}
		return super.onCreateWindow(view, dialog, userGesture, resultMsg);
	}
	@Override
	public final void onExceededDatabaseQuota(String databaseIdentifier,
			String url, long quota, long estimatedDatabaseSize,
			long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
		if (delegate != null) {
			super.onExceededDatabaseQuota(databaseIdentifier, url, quota,
					estimatedDatabaseSize, totalQuota, quotaUpdater);
			return;
		}
		super.onExceededDatabaseQuota(databaseIdentifier, url, quota,
				estimatedDatabaseSize, totalQuota, quotaUpdater);
	}
	@Override
	public final void onGeolocationPermissionsHidePrompt() {
		if (delegate != null) {
			super.onGeolocationPermissionsHidePrompt();
			return;
		}
		super.onGeolocationPermissionsHidePrompt();
	}
	@Override
	public final void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		if (delegate != null) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			return;
		}
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}
	@Override
	public final void onHideCustomView() {
		// Hiding is forwarded just like both showing variants, so a delegate that shows a custom
		// view also receives the matching hide call.
		if (delegate != null) {
			((FMSWebChromeClientDelegate)delegate).onHideCustomView(this);
			return;
		}
		super.onHideCustomView();
	}
	@Override
	public final boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		if (delegate != null) {
			// Returning true tells WebView that the client handles the alert and will confirm or
			// cancel result itself. That duty then lies with the delegate, which can defer to
			// super_onJsAlert instead.
			return ((FMSWebChromeClientDelegate)delegate).onJsAlert(this, view, url, message, result);
		}
		return super.onJsAlert(view, url, message, result);
	}
	@Override
	public final boolean onJsBeforeUnload(WebView view, String url, String message,
			JsResult result) {
		if (delegate != null) {
			return super.onJsBeforeUnload(view, url, message, result);
		}
		return super.onJsBeforeUnload(view, url, message, result);
	}
	@Override
	public final boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		if (delegate != null) {
			return super.onJsConfirm(view, url, message, result);
		}
		return super.onJsConfirm(view, url, message, result);
	}
	@Override
	public final boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		if (delegate != null) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}
	@Override
	public final boolean onJsTimeout() {
		if (delegate != null) {
			return super.onJsTimeout();
		}
		return super.onJsTimeout();
	}
	@Override
	public final void onPermissionRequest(PermissionRequest request) {
		if (delegate != null) {
			super.onPermissionRequest(request);
			return;
		}
		super.onPermissionRequest(request);
	}
	@Override
	public final void onPermissionRequestCanceled(PermissionRequest request) {
		if (delegate != null) {
			super.onPermissionRequestCanceled(request);
			return;
		}
		super.onPermissionRequestCanceled(request);
	}
	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		if (delegate != null) {
			super.onProgressChanged(view, newProgress);
			return;
		}
		super.onProgressChanged(view, newProgress);
	}
	@Override
	public final void onReceivedIcon(WebView view, Bitmap icon) {
		if (delegate != null) {
			super.onReceivedIcon(view, icon);
			return;
		}
		super.onReceivedIcon(view, icon);
	}
	@Override
	public final void onReceivedTitle(WebView view, String title) {
		if (delegate != null) {
			super.onReceivedTitle(view, title);
			return;
		}
		super.onReceivedTitle(view, title);
	}
	@Override
	public final void onReceivedTouchIconUrl(WebView view, String url,
			boolean precomposed) {
		if (delegate != null) {
			super.onReceivedTouchIconUrl(view, url, precomposed);
			return;
		}
		super.onReceivedTouchIconUrl(view, url, precomposed);
	}
	@Override
	public final void onRequestFocus(WebView view) {
		if (delegate != null) {
			super.onRequestFocus(view);
			return;
		}
		super.onRequestFocus(view);
	}
	@Override
	public final void onShowCustomView(View view,
			CustomViewCallback callback) {
		if (delegate != null) {
			((FMSWebChromeClientDelegate)delegate).onShowCustomView(this, view, callback);
			return;
		}
		super.onShowCustomView(view, callback);
	}
	@Override
	public final void onShowCustomView(View view, int requestedOrientation,
			CustomViewCallback callback) {
		// requestedOrientation is not passed on, so the delegate sees the same call as from the
		// two-argument variant. The orientation reaches only the base method, and only when no
		// delegate is set.
		if (delegate != null) {
			((FMSWebChromeClientDelegate)delegate).onShowCustomView(this, view, callback);
			return;
		}
		super.onShowCustomView(view, requestedOrientation, callback);
	}
	@Override
	public final boolean onShowFileChooser(WebView webView,
			ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		if (delegate != null) {
			return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		}
		return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
	}
	
	/**
	 * Runs the base WebChromeClient handling without consulting the delegate. It is meant for a
	 * delegate that received this client in onConsoleMessage and wants the default result, and it
	 * works whether or not a delegate is set.
	 */
	public final boolean super_onConsoleMessage(ConsoleMessage consoleMessage) {
		return super.onConsoleMessage(consoleMessage);
	}
	
	/**
	 * Plays the same role for alerts: it returns whatever the base onJsAlert returns, without
	 * touching the delegate.
	 */
	public final boolean super_onJsAlert(WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
}
