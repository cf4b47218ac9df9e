/*
 * Callback for an evaluateJavascript result that schedules a retry when the script returned
 * nothing. Id 0 is used with an MCArticleFragment owner and any other id with a
 * ShapeAppearanceModel$Builder owner; both keep id and contentId to hand to the retry.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Handler;
import android.webkit.ValueCallback;

import com.amplitude.api.AmplitudeClientLambda0;
import com.google.android.material.shape.ShapeAppearanceModel$Builder;

public final class MCArticleFragmentLambda24 implements ValueCallback {
    public final int actionId;
    public final Object owner;
    public final Integer id;
    public final String contentId;

    public MCArticleFragmentLambda24(Object owner, Integer id, String contentId, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
        this.id = id;
        this.contentId = contentId;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String result = (String) obj;
        switch (this.actionId) {
            case 0: {
                MCArticleFragment fragment = (MCArticleFragment) this.owner;
                // Retry later while the script has no result yet
                if (result.equals("null")) {
                    // WebView passes the string "null" when the script yields null or undefined; a
                    // new AmplitudeClientLambda0 with id 13 for the fragment, or 12 for the other
                    // owner, is posted 1000 ms later on this thread's looper. Any other result
                    // ends here with no action.
                    new Handler().postDelayed(new AmplitudeClientLambda0(fragment, this.id, this.contentId, 13), 1000L);
                }
                return;
            }
            default: {
                ShapeAppearanceModel$Builder documentController = (ShapeAppearanceModel$Builder) this.owner;
                if (result.equals("null")) {
                    new Handler().postDelayed(new AmplitudeClientLambda0(documentController, this.id, this.contentId, 12), 1000L);
                }
                return;
            }
        }
    }
}
