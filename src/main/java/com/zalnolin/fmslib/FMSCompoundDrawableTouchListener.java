package com.zalnolin.fmslib;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


/**
 * Handles touch events on the compound drawables of a TextView.
 * A touch on the right drawable that ends (ACTION_UP) clears the
 * search text of the owning search input fragment.
 */
public abstract class FMSCompoundDrawableTouchListener implements
        View.OnTouchListener {
    
    /**
     * Compound drawable positions in the order left, top, right, bottom.
     */
    public static final int DRAWABLE_INDEXES[] = new int[]{
    		0,
    		1,
    		2,
    		3
    };

    protected int slop = 10;
    
	/**
     * Called when the user touches the attached view. Returns {@code true}
     * if the touch hit one of the compound drawables (with a 10 pixel slop),
     * {@code false} otherwise or if the view is not a TextView.
     */
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (!(v instanceof TextView)) {
			Log.e("CmpDrawableTouch", "attached view is not instance of TextView");
			return false;
		}
		
		TextView control = (TextView) v;
		Drawable drawables[] = control.getCompoundDrawables();
		
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		// Drawables are tested in index order and the first hit wins, so where slop regions
		// overlap, left beats top, right and bottom.
		for (int drawableIndex : DRAWABLE_INDEXES) {
			if (drawables[drawableIndex] == null)
				continue;
			
			// Copy the drawable bounds, then move the rect to the
			// correct place for the current index.
			Rect rect = new Rect(drawables[drawableIndex].getBounds());
			
			// offsetTo moves the rect without resizing it. For example, with width 300, right
			// padding 8 and a 24-pixel drawable, left is 268; with height 48, top is 12.
			switch (drawableIndex) {
			case 0:
				// Vertically centered; horizontally left aligned
				// with padding.
				rect.offsetTo(control.getPaddingLeft(),
						control.getHeight() / 2 - rect.height() / 2);
				break;
			case 2:
				// Vertically centered; horizontally right aligned
				// with padding.
				rect.offsetTo(control.getWidth()
						- control.getPaddingRight() - rect.width(),
						control.getHeight() / 2 - rect.height() / 2);
				break;
			case 1:
				// Horizontally centered; vertically top aligned
				// with padding.
				rect.offsetTo(control.getWidth() / 2 - rect.width() / 2,
						control.getPaddingTop());
				break;
			case 3:
				// Horizontally centered; vertically bottom aligned
				// with padding.
				rect.offsetTo(control.getWidth() / 2 - rect.width() / 2,
						control.getHeight() - control.getPaddingBottom() - rect.height());
				break;
			}
			
			// Give a 10 pixel slop to be forgiving.
			Rect slop = new Rect();
			// With slop 10, a 24 by 24 drawable gets a 44 by 44 hit area.
			slop.left = rect.left - this.slop;
			slop.right = rect.right + this.slop;
			slop.top = rect.top - this.slop;
			slop.bottom = rect.bottom + this.slop;
			
			// If the touch event overlaps the rectangle, then
			// handle it.
			if (slop.contains(x, y)) {
				// Event mapped into the drawable's coordinate frame.
				MotionEvent mapped = MotionEvent.obtain(
						event.getDownTime(), event.getEventTime(),
						event.getAction(), event.getX() - rect.left,
						event.getY() - rect.top,
						event.getMetaState());
				// The mapped coordinates are relative to the drawable's top-left corner, not to
				// the slop rect, so they can range from minus slop to size plus slop. With
				// rect.left 268, a touch at x 270 becomes 2.
				return onDrawableTouch(v, drawableIndex, mapped);
			}
		}
		
		// No drawable was hit.
		return false;
	}

	protected abstract boolean onDrawableTouch(View v, int drawableIndex, MotionEvent event);
}
