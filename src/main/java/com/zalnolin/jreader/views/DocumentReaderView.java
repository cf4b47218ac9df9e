package com.zalnolin.jreader.views;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The reader view of a document: forwards double taps to the screen that shows it.
 */
public class DocumentReaderView extends ReaderView implements android.view.GestureDetector.OnDoubleTapListener {

    public DocumentReaderView(Context context) {
        super(context);
        // Registers this view for the tap callbacks of the inherited detector.
        mGestureDetector.setOnDoubleTapListener(this);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Returning false leaves each tap unconsumed.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

}
