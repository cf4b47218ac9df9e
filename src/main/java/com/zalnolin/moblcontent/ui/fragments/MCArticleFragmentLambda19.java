/*
 * Records the web view's find-on-page match count on the fragment and, once counting is done, may
 * log a find click and step back one match.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.webkit.WebView;

public final class MCArticleFragmentLambda19 implements WebView.FindListener {
    public final MCArticleFragment fragment;

    public MCArticleFragmentLambda19(MCArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.webkit.WebView.FindListener
    public final void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        // The ordinal is zero-based: ordinal 4 of 12 gives position 5, which with blockSearch
        // false logs a click and moves to the previous match; position 1 sets blockSearch, and no
        // more steps are taken after that.
        int position = activeMatchOrdinal + 1;
        MCArticleFragment fragment = this.fragment;
        fragment.mSearchAmount = numberOfMatches;
        if (!isDoneCounting) {
            return;
        }
        if (position == 1) {
            fragment.blockSearch = true;
        } else if (position > 1 && position < 50 && numberOfMatches > 0 && !fragment.blockSearch && numberOfMatches > 0) {
            fragment.logFindOnPageClickedEvent(false);
            fragment.mWebview.findNext(false);
        }
    }
}
