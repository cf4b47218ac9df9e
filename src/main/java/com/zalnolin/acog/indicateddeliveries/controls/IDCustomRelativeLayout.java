package com.zalnolin.acog.indicateddeliveries.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import kankan.wheel.widget.WheelScrollerClosure2;

/**
 * Relative layout that passes intercepted touch events to a gesture detector.
 */
public class IDCustomRelativeLayout extends RelativeLayout {

    public final GestureDetector gestureDetector;
    public long mLastClickTime = 0;

    /**
     * Constructor
     *
     * @param context
     *            the context
     * @param attrs
     *            the attribute set
     */
    public IDCustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gesture listener is handed this layout as its second argument.
        gestureDetector = new GestureDetector(context, new WheelScrollerClosure2(1, this));
    }

    /**
     * Every intercepted event reaches the gesture detector first. Its result is ignored, so
     * whether the touch is stolen from the children is still decided by RelativeLayout.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Give priority of touches to the gesture detector
        gestureDetector.onTouchEvent(motionEvent);
        return super.onInterceptTouchEvent(motionEvent);
    }

    public void setOnMoveSidesListener(iOnMoveSidesListener mListener) {
    }

}
