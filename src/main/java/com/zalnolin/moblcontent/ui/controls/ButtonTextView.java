/*
 * Text view that builds its text color list once, when it is constructed, from the usual and
 * pressed colors in the shared Options attributes.
 */
package com.zalnolin.moblcontent.ui.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.StateSet;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.R;

// Text view whose text color changes with its touch states, like a button
public class ButtonTextView extends FMSTextView {
    public ButtonTextView(Context context, AttributeSet attrs) {
        super (context, attrs);

        // The layout editor preview skips styling, so the view keeps its default text color there.
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            // Attribute index 8 is the usual color, defaulting to opaque white; index 4 is the
            // pressed color and falls back to the usual color, so with no pressed color given both
            // states look the same.
            int usualColor = a.getColor(8, 0xFFFFFFFF);
            int pressedColor = a.getColor(4, usualColor);

            a.recycle();

            // Create colorList
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_enabled}, // disabled
                    new int[] { android.R.attr.state_focused}, // focused
                    new int[] { android.R.attr.state_pressed}, // pressed
                    new int[] { -android.R.attr.state_pressed}, // un pressed
                    StateSet.WILD_CARD
            };

            // The enabled flag is read only here, so calling setEnabled later does not swap the
            // two colors. ColorStateList uses the first state set that matches, so when enabled, a
            // focused or pressed view gets the pressed color and any other gets the usual color.
            int[] colors;
            if (this.isEnabled())
                colors = new int[] { pressedColor, pressedColor, pressedColor,
                        usualColor, usualColor};
            else
                colors = new int[] { usualColor, usualColor, usualColor,
                        pressedColor, pressedColor};

            ColorStateList colorList = new ColorStateList(states, colors);

            super.setTextColor(colorList);
        }
    }
}
