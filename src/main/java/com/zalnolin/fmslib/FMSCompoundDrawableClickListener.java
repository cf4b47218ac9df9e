package com.zalnolin.fmslib;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap (a touch released) on one of a TextView's compound drawables, with the given slop in pixels.
 * The drawable index is 0 left, 1 top, 2 right, 3 bottom.
 */
public abstract class FMSCompoundDrawableClickListener extends FMSCompoundDrawableTouchListener {
    public FMSCompoundDrawableClickListener(int slop) {
        // Sets the slop field of the base class.
        this.slop = slop;
    }

    @Override
    protected boolean onDrawableTouch(View v, int drawableIndex, MotionEvent event) {
        // Only a release clicks. ACTION_CANCEL gives no click.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onDrawableClick(v, drawableIndex);
        }
        // Returns true for every action on the drawable, so down and move are consumed as well.
        return true;
    }

    protected abstract void onDrawableClick(View v, int drawableIndex);
}
