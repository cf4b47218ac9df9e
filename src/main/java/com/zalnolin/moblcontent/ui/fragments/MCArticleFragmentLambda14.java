/*
 * On the back key, logs and loads an empty url into a web view, and never consumes the key event.
 * Id 0 uses the MCArticleFragment's mWebview; any other id casts the owner to
 * ShapeAppearanceModel$Builder and treats its topLeftCorner as the FMSWebView.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.KeyEvent;
import android.view.View;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.google.android.material.shape.ShapeAppearanceModel$Builder;

public final class MCArticleFragmentLambda14 implements View.OnKeyListener {
    public final int actionId;
    public final Object owner;

    public MCArticleFragmentLambda14(Object owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        switch (this.actionId) {
            case 0:
                MCArticleFragment contentFragment = (MCArticleFragment) this.owner;
                // Back key
                if (keyCode == 4) {
                    FMSLog.v("MCDocumentController loadContent(): onKeyListener");
                    FMSWebView webView = contentFragment.mWebview;
                    webView.loadUrl("");
                }
                // Returning false leaves the event to the next handler; keyEvent's action is not
                // checked, so this runs for both press and release.
                return false;
            default:
                ShapeAppearanceModel$Builder documentController = (ShapeAppearanceModel$Builder) this.owner;
                if (keyCode == 4) {
                    FMSLog.v("MCDocumentController loadContent(): onKeyListener");
                    ((FMSWebView) documentController.topLeftCorner).loadUrl("");
                }
                return false;
        }
    }
}
