/*
 * Image view that turns its source image into a state list: the image multiplied by a title-bar
 * color when pressed or focused, by a second color when disabled, and otherwise either the plain
 * image or the image multiplied by a color taken from the view's tag. setImageResource builds the
 * list, and the constructor calls it with the android:src resource read from the XML attributes.
 */
package com.zalnolin.moblcontent.ui.controls;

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

    public ImageViewCustomDrawable (Context context, AttributeSet attrs) {
        super(context, attrs);

        // The constructor reads android:src straight from the XML attributes, so it needs a
        // non-null attribute set; 0 means no source was given.
        int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

        setClickable(true);

        if (resId != 0)
            setImageResource(resId);
    }

    /**
     * Draws the bitmap onto itself with a multiply filter, so the bitmap must be mutable; each
     * channel is scaled by the color's channel over 255, so white pixels take on the color and
     * black pixels stay black.
     */
    public static void setColorFilter (Bitmap bitmap, int color) {
        Canvas myCanvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        myCanvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public void setImageResource (int resId) {
        StateListDrawable imageST = new StateListDrawable();

        // A zero id returns without changing the image that is already shown.
        if (resId != 0) {
            Bitmap baseBitmap = BitmapFactory.decodeResource(this.getResources(), resId);

            // Three mutable ARGB_8888 copies are made because each state is tinted separately in
            // place; the decoded original is recycled once copied.
            Bitmap copyBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap pressedBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap tagBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            baseBitmap.recycle();

            setColorFilter(copyBitmap, this.getResources().getColor(R.color.button_titlebar_color));
            setColorFilter(pressedBitmap, this.getResources().getColor(R.color.button_titlebar_color_pressed));

            BitmapDrawable alphaDrawable = new BitmapDrawable(this.getResources(), copyBitmap);
            BitmapDrawable pressedAlphaDrawable = new BitmapDrawable(this.getResources(), pressedBitmap);

            imageST.addState(new int[] {android.R.attr.state_pressed}, alphaDrawable);
            imageST.addState(new int[] {android.R.attr.state_focused}, alphaDrawable);
            imageST.addState(new int[] { -android.R.attr.state_enabled}, pressedAlphaDrawable);

            Drawable defaultDrawable = this.getResources().getDrawable(resId);

            // The View constructor has already applied any android:tag from the XML, so a tag such
            // as "0xFF0000" is available here; it becomes "#FF0000" for Color.parseColor, which
            // throws on a string it cannot parse.
            if (this.getTag() != null && this.getTag().toString().startsWith("0x")) {
                String color = this.getTag().toString();
                if (color.startsWith("0x"))
                    color = color.replace("0x", "#");

                setColorFilter(tagBitmap, Color.parseColor(color));
                BitmapDrawable colorDrawable = new BitmapDrawable(this.getResources(), tagBitmap);

                // Default state
                imageST.addState(StateSet.WILD_CARD, colorDrawable);
            } else
                imageST.addState(StateSet.WILD_CARD, defaultDrawable);

            this.setImageDrawable(imageST);
        }
    }
}
