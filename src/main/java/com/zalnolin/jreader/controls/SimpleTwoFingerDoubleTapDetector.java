/*
 * Counts two-finger lifts across a sequence of touches that starts with an ACTION_DOWN and lasts
 * less than the double-tap timeout plus 100 ms. It calls onTwoFingerDoubleTap when the second
 * tap's final ACTION_UP ends the sequence.
 */
package com.zalnolin.jreader.controls;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Reports two taps made with two fingers in quick succession.
 */
public abstract class SimpleTwoFingerDoubleTapDetector {
    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;
    protected long mFirstDownTime = 0;
    protected boolean mSeparateTouches = false;
    private byte mTwoFingerTapCount = 0;

    private void reset(long time) {
        mFirstDownTime = time;
        mSeparateTouches = false;
        mTwoFingerTapCount = 0;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // An mFirstDownTime of 0 means no sequence is open. A down after the timeout also
                // starts a new sequence, so a slow second tap counts as a first tap.
                if (mFirstDownTime == 0 || event.getEventTime() - mFirstDownTime > TIMEOUT)
                    reset(event.getDownTime());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting finger is still included in getPointerCount, so 2 means a two-finger
                // touch lost one finger. A third finger ends the sequence by clearing the start
                // time.
                if (event.getPointerCount() == 2)
                    mTwoFingerTapCount++;
                else
                    mFirstDownTime = 0;
                break;
            case MotionEvent.ACTION_UP:
                // The first tap's ACTION_UP only arms the flag. The second tap's ACTION_UP fires
                // when both taps used two fingers, that is when the count has gone from 1 to 2.
                if (!mSeparateTouches)
                    mSeparateTouches = true;
                else if (mTwoFingerTapCount == 2 && event.getEventTime() - mFirstDownTime < TIMEOUT) {
                    onTwoFingerDoubleTap();
                    mFirstDownTime = 0;
                    return true;
                }
        }
        return false;
    }

    public abstract void onTwoFingerDoubleTap();
}
