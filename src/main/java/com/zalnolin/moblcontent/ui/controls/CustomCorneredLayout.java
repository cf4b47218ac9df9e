/*
 * Vertical linear layout that inflates a title text view into itself and draws a background whose
 * left and right corners can be rounded separately, with the title and background each changing
 * color with press, focus and enabled state. Colors, corner radii, title text and the isEnable
 * flag come from the shared Options attributes. setBackgroundColors rebuilds both the background
 * and the title color from the current fields, and setEnable changes the flag and then rebuilds
 * both.
 */
package com.zalnolin.moblcontent.ui.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirex.dmp.R;

public class CustomCorneredLayout extends LinearLayout{
    public int valueUsualColor;
    public int valuePressedColor;
    public TextView mTitleText;
    public int valueLeftCorners = 0;
    public int valueRightCorners = 0;
    /**
     * Separate from the View enabled state: it only chooses which of the two colors fills each
     * drawable and tints the text, and setting it does not make the view ignore touches.
     */
    public boolean isEnable = true;

    public CustomCorneredLayout (Context context, AttributeSet attrs) {
        super (context, attrs);

        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    com.zalnolin.moblcontent.R.styleable.Options, 0, 0);

            String viewText = a.getString(1);
            valueUsualColor = a.getColor(8, 0xFFFFFFFF);
            valuePressedColor = a.getColor(4, valueUsualColor);
            // Indices 3 and 5 are corner radii in pixels, used as given with no dp conversion; 0
            // gives square corners.
            valueLeftCorners = a.getInteger(3,0);
            valueRightCorners = a.getInteger(5,0);
            String textViewText = a.getString(1);
            isEnable = a.getBoolean(0, true);
            a.recycle();
            this.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater li = LayoutInflater.from (context);
            // With attachToRoot true, the inflated layout is added as this view's first child, so
            // getChildAt(0) must be a TextView or the cast fails.
            li.inflate (R.layout.controls_roundbg_options, this, true);

            mTitleText = (TextView) this.getChildAt(0);
            mTitleText.setText(textViewText);

            // An empty or missing title hides the text view, so the layout shows only its
            // background and any later children.
            if (textViewText == null || textViewText.length() ==0)
                mTitleText.setVisibility(View.GONE);

            setBackgroundColors();
        }
    }

    /**
     * GradientDrawable radii come in x,y pairs for top-left, top-right, bottom-right and
     * bottom-left, so the left value rounds both left corners and the right value both right
     * corners; a left value of 8 with a right value of 0 rounds only the left side. Both drawables
     * draw a 2-pixel border in the usual color. Their fill colors trade places when isEnable is
     * false.
     */
    private StateListDrawable getDrawableForBackground() {
        StateListDrawable switchImage = new StateListDrawable();;

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setCornerRadii(new float[] {valueLeftCorners, valueLeftCorners,
                valueRightCorners, valueRightCorners,
                valueRightCorners, valueRightCorners,
                valueLeftCorners, valueLeftCorners});
        pressedDrawable.setStroke(2, valueUsualColor);
        if (!isEnable)
            pressedDrawable.setColor(valueUsualColor);
        else
            pressedDrawable.setColor(valuePressedColor);

        GradientDrawable regularDrawable = new GradientDrawable();
        regularDrawable.setCornerRadii(new float[] {valueLeftCorners, valueLeftCorners,
                valueRightCorners, valueRightCorners,
                valueRightCorners, valueRightCorners,
                valueLeftCorners, valueLeftCorners});
        regularDrawable.setStroke(2, valueUsualColor);
        if (!isEnable)
            regularDrawable.setColor(valuePressedColor);
        else
            regularDrawable.setColor(valueUsualColor);

        // StateListDrawable uses the first state set that matches, so pressed, focused and
        // View-disabled all show the pressed drawable, and the not-pressed entry covers every
        // other case.
        switchImage.addState (new int[] { android.R.attr.state_pressed}, pressedDrawable);
        switchImage.addState (new int[] { android.R.attr.state_focused}, pressedDrawable);
        switchImage.addState (new int[] { -android.R.attr.state_enabled}, pressedDrawable);
        switchImage.addState (new int[] {-android.R.attr.state_pressed}, regularDrawable);

        return (switchImage);
    }

    /**
     * Needs mTitleText, so it can only run after the constructor has inflated the title; in edit
     * mode the title is never looked up.
     */
    public final void setBackgroundColors() {
        super.setBackground(getDrawableForBackground());

        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] { android.R.attr.state_focused}, // focused
                new int[] { android.R.attr.state_pressed}, // pressed
                new int[] { -android.R.attr.state_pressed}, // un pressed
                StateSet.WILD_CARD
        };

        int[] colors;
        // The text colors are the inverse of the fill colors: when enabled, an idle view has a
        // usual-color fill and pressed-color text, and a pressed view has a pressed-color fill and
        // usual-color text.
        if (!this.isEnable)
            colors = new int[] { valuePressedColor, valuePressedColor,
                    valuePressedColor, valueUsualColor, valueUsualColor};
        else
            colors = new int[] { valueUsualColor, valueUsualColor, valueUsualColor,
                    valuePressedColor, valuePressedColor};

        ColorStateList colorList = new ColorStateList(states, colors);
        mTitleText.setTextColor(colorList);
    }

    /**
     * Only redraws with the swapped colors; the View enabled state is left unchanged.
     */
    public void setEnable(boolean enable) {
        this.isEnable = enable;
        setBackgroundColors();
    }
}
