/*
 * Image view that replaces any image resource it is given with a state list of tinted copies.
 * Pressed and focused states show a copy multiplied by the title-bar button color. The disabled
 * state shows a copy multiplied by the pressed button color. Every other state shows either the
 * plain resource or a copy tinted with a color taken from the view's tag. The two-argument
 * constructor reads android:src itself and passes it through the overridden setImageResource. It
 * also makes the view clickable, so the pressed state can occur.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.syvirex.dmp.R;

public class ImageViewCustomDrawable extends ImageView {

    public ImageViewCustomDrawable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageViewCustomDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the raw resource id of android:src; it is 0 when the attribute is absent, and then
        // no image is set.
        final int drawableId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android","src", 0);

        setClickable(true);
        if (drawableId!=0) setImageResource(drawableId);
    }

    public ImageViewCustomDrawable(Context context) {
        super(context);
    }

    /**
     * A "0x" prefix is rewritten as "#", so Color.parseColor accepts it; for example, "0xFF00FF00"
     * becomes "#FF00FF00".
     */
    public static int parseColor(String colorString) throws NumberFormatException {
    	//MODIFY FORMAT
    	if(colorString.startsWith("0x")) {
    		colorString = colorString.replace("0x", "#");
    	}
        return Color.parseColor(colorString);
    }

    /**
     * Draws the bitmap onto itself through a MULTIPLY filter, so each channel is scaled by argb:
     * white pixels take argb's color and black stays black. This needs a mutable bitmap, which is
     * why callers pass mutable copies.
     */
    public static void setColorFilter(Bitmap bitmapOriginal, int argb) {
		Canvas myCanvas = new Canvas(bitmapOriginal);
        Paint paint = new Paint();
        paint.setColor(argb);
        
        paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.MULTIPLY));  
        myCanvas.drawBitmap(bitmapOriginal, 0, 0, paint);
	}

	@Override
	public void setImageResource(int resId) {
        StateListDrawable image = new StateListDrawable();
        
        // When resId is 0, nothing changes and the current image stays.
        if(resId != 0) {
        	
        	//Defines basic filters for different states
            Bitmap bitmapOriginal = BitmapFactory.decodeResource(getResources(), resId);
            // The decoded bitmap is copied into mutable ARGB_8888 copies, which the canvas can
            // draw into; the source is recycled once all three exist.
            Bitmap usualBitmap = bitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap pressedBitmap = bitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap normalBitmap = bitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
            bitmapOriginal.recycle();
            
            //DEFINES COLOR FILTERS
            setColorFilter(usualBitmap, getResources().getColor(R.color.button_titlebar_color));
            setColorFilter(pressedBitmap, getResources().getColor(R.color.button_titlebar_color_pressed));
            
            BitmapDrawable drawableUsual = new BitmapDrawable(getResources(), usualBitmap);
            BitmapDrawable drawablePressed = new BitmapDrawable(getResources(), pressedBitmap);
            
            // The first entry that matches wins, so a view that is both disabled and pressed shows
            // the pressed image.
            image.addState(new int[] {android.R.attr.state_pressed}, drawableUsual);
            image.addState(new int[] {android.R.attr.state_focused}, drawableUsual);
            image.addState(new int[] {-android.R.attr.state_enabled}, drawablePressed);
            
            
            
            //IF TAG IS SPECIFIED, USE IT AS DEFAULT COLOR
            Drawable defaultImg = getResources().getDrawable(resId);
            // Only a tag whose text starts with "0x" is used as a color; any other tag gives the
            // plain resource. The View constructor reads android:tag, so the tag is already set
            // when the constructor calls this.
            if(getTag() != null && getTag().toString().startsWith("0x")) {
                //DEFINES COLOR FILTERS
            	setColorFilter(normalBitmap, parseColor(getTag().toString()));
                BitmapDrawable drawableNormal = new BitmapDrawable(getResources(), normalBitmap);
            	image.addState(StateSet.WILD_CARD, drawableNormal); // default state
            }
            else {
            	image.addState(StateSet.WILD_CARD, defaultImg); // default state
            }
            
    		// Calls setImageDrawable, not setImageResource, so this method does not call itself
    		// again.
    		this.setImageDrawable(image);		
        }
    }
}
