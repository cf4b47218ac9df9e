/*
 * Runnable that ReaderView posts to run onUnsettle (id 0) or onSettle (any other id) for one page
 * view later on the UI thread.
 */
package com.zalnolin.jreader.views;

import android.view.View;

public final class ReaderViewLambda0 implements Runnable {
    // 0: the page starts moving; otherwise: the page has settled on screen
    public final int lambdaId;
    public final ReaderView readerView;
    public final View view;

    public ReaderViewLambda0(ReaderView readerView, View view, int lambdaId) {
        this.lambdaId = lambdaId;
        this.readerView = readerView;
        this.view = view;
    }

    @Override
    public final void run() {
        // settle passes mChildViews.get, which can be null when the page has no view.
        if (this.view == null)
            return;
        if (this.lambdaId == 0)
            this.readerView.onUnsettle(this.view);
        else
            this.readerView.onSettle(this.view);
    }
}
