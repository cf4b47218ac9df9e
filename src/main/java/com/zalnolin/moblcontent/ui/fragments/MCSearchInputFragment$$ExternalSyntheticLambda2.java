/*
 * Starts a full-text search on the edited text when the keyboard's search action fires.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.KeyEvent;
import android.widget.TextView;

public final class MCSearchInputFragment$$ExternalSyntheticLambda2 implements TextView.OnEditorActionListener {
    public final MCSearchInputFragment f$0;

    public MCSearchInputFragment$$ExternalSyntheticLambda2(MCSearchInputFragment fragment) {
        this.f$0 = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        MCSearchInputFragment fragment = this.f$0;
        // 3 is EditorInfo.IME_ACTION_SEARCH; returning false for every action leaves the event
        // unconsumed, so default handling still runs.
        if (i == 3) {
            fragment.fullTextSearch(textView);
        } else {
            fragment.getClass();
        }
        return false;
    }
}
