/*
 * Posts a ReaderViewLambda0 (mode 1) for a ReaderView's current page, chosen by lambdaId. Id 0
 * requests a layout first and posts unconditionally. Any other id posts only when the page exists
 * and scrolling has stopped, and logs when the page is missing.
 */
package com.zalnolin.jreader.views;

import android.util.Log;
import android.view.View;

public final class ReaderViewLambda2 implements Runnable {
    // 0: relayout, then post for the current page; otherwise: post for the current page once scrolling has finished
    public final int lambdaId;
    public final ReaderView readerView;

    public ReaderViewLambda2(ReaderView readerView, int lambdaId) {
        this.lambdaId = lambdaId;
        this.readerView = readerView;
    }

    @Override
    public final void run() {
        switch (this.lambdaId) {
            case 0:
                ReaderView readerView = this.readerView;
                readerView.requestLayout();
                // Fetched by the key mCurrent; it can be null and is passed on unchecked in this
                // branch.
                View currentView = (View) readerView.mChildViews.get(readerView.mCurrent);
                // Posting puts the work on the view's message queue instead of running it inside
                // this call.
                readerView.post(new ReaderViewLambda0(readerView, currentView, 1));
                return;
            default:
                ReaderView pagedView = this.readerView;
                View visibleView = (View) pagedView.mChildViews.get(pagedView.mCurrent);
                if (visibleView != null) {
                    // While the scroller is still moving, nothing is posted.
                    if (pagedView.mScroller.isFinished()) {
                        pagedView.post(new ReaderViewLambda0(pagedView, visibleView, 1));
                        return;
                    }
                    return;
                }
                Log.v("view = null", "true");
                return;
        }
    }
}
