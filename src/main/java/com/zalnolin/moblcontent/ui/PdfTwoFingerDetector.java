/*
 * Two-finger double-tap detector that runWithData registers on the page view. It starts with
 * mFirstDownTime at 0 and mSeparateTouches false.
 */
package com.zalnolin.moblcontent.ui;

import com.zalnolin.jreader.controls.SimpleTwoFingerDoubleTapDetector;

public final class PdfTwoFingerDetector extends SimpleTwoFingerDoubleTapDetector {
    private final PdfViewActivity activity;

    public PdfTwoFingerDetector(PdfViewActivity activity) {
        this.activity = activity;
        mFirstDownTime = 0;
        mSeparateTouches = false;
    }
}
