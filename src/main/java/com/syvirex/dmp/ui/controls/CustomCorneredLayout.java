/*
 * Vertical container with an optional title, drawn on a rounded, stroked background whose fill and
 * title color follow the pressed, focused and enabled states. The constructor reads the title
 * text, the usual and pressed colors, the left and right corner radii and an enable flag from the
 * Options styleable. It then inflates the inner layout, takes its first child as the title and
 * builds both state lists. setEnable stores the flag and rebuilds both lists; the flag swaps which
 * of the two colors the pressed and regular states get.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirex.dmp.R;

public class CustomCorneredLayout extends LinearLayout {

	private TextView mTitleText;
	
	private int valueUsualColor;
	private int valuePressedColor;
	/**
	 * Corner radii as whole numbers in pixels; 0 gives square corners.
	 */
	private int valueLeftCorners = 0;
	private int valueRightCorners = 0;  
	/**
	 * The class's own flag, apart from View.isEnabled(). It only chooses colors and is not passed
	 * to the view's enabled state.
	 */
	private boolean isEnable = true;

	
	/**
	 * Needs mTitleText, which is set only outside edit mode.
	 */
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
		setBackgroundColors();
	}

	public CustomCorneredLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
			String s = a.getString(1);
			valueUsualColor = a.getColor(8, Color.WHITE); 
			valuePressedColor = a.getColor(4, valueUsualColor); 
			valueLeftCorners = a.getInteger(3, 0);
			valueRightCorners = a.getInteger(5, 0);  

			isEnable = a.getBoolean(0, true);
			
			a.recycle();
	
			setOrientation(LinearLayout.VERTICAL);
			// With attach set to true, the inflated content is added to this view, so
			// getChildAt(0) must be the title TextView or the cast below fails.
			LayoutInflater.from(context).inflate(R.layout.controls_roundbg_options, this, true);
	
			mTitleText = (TextView) this.getChildAt(0);
			mTitleText.setText(s);
			
			// A missing or empty title is hidden with GONE, so it takes no space in the vertical
			// layout.
			if(s == null || s.length() == 0) {
				mTitleText.setVisibility(View.GONE);
			}

			//Bootstrap views' colors
			setBackgroundColors();
		}
	}

	public CustomCorneredLayout(Context context) {
		this(context, null);
	}

	/**
	 * Function sets and 'drawables' the right colors for the container view.
	 * 
	 */
	private void setBackgroundColors() {
		super.setBackground(getDrawableForBackground());  
		mTitleText.setTextColor(setDrawableForTextView());
	}


	private ColorStateList setDrawableForTextView() {

		int[][] states =             new int[][] { 
				new int[] { -android.R.attr.state_enabled}, // disabled
				new int[] { android.R.attr.state_focused}, // focused
				new int[] { android.R.attr.state_pressed}, // pressed
				new int[] { -android.R.attr.state_pressed}, // default
				StateSet.WILD_CARD 
		};

		int[] colors;
		// With the flag on and the view not pressed, the title gets the pressed color while the
		// background fill is the usual color. When pressed, these swap, so the text always differs
		// from the fill.
		if(!isEnable) {
			colors =  new int[] {   
					valuePressedColor,  // disabled color
					valuePressedColor, //focused color
					valuePressedColor, // pressed color
					valueUsualColor, // default
					valueUsualColor   //THE REST OF STATES

			};
		}
		else {

			colors =  new int[] {    
					valueUsualColor,  // disabled color
					valueUsualColor, //focused color
					valueUsualColor, // pressed color
					valuePressedColor, // default
					valuePressedColor   //OVERALL
	
		
			};
		}
		ColorStateList myList = new ColorStateList(states, colors);
		return myList;
	}

	private StateListDrawable getDrawableForBackground() {
		StateListDrawable states = null; 

		GradientDrawable grad2 = new GradientDrawable();

		// The radii are four (x, y) pairs in the order top-left, top-right, bottom-right,
		// bottom-left. For example, left 10 and right 0 round only the left side.
		grad2.setCornerRadii(new float[]{valueLeftCorners,valueLeftCorners,
				valueRightCorners, valueRightCorners, 
				valueRightCorners, valueRightCorners, 
				valueLeftCorners,valueLeftCorners} );
		// The 2-pixel border always uses the usual color, whatever the state.
		grad2.setStroke(2, valueUsualColor); 

		if(!isEnable) { grad2.setColor(valueUsualColor); }
		else
		grad2.setColor(valuePressedColor);

		GradientDrawable grad = new GradientDrawable();

		grad.setCornerRadii(new float[]{valueLeftCorners,valueLeftCorners,
				valueRightCorners, valueRightCorners, 
				valueRightCorners, valueRightCorners, 
				valueLeftCorners,valueLeftCorners} );
		grad.setStroke(2, valueUsualColor);

		if(!isEnable) { grad.setColor(valuePressedColor); }
		else
		grad.setColor(valueUsualColor);

		// The first entry that matches wins: pressed, then focused, then disabled. Every state is
		// either pressed or not pressed, so the last entry covers all the rest.
		states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, grad2);
		states.addState(new int[] {android.R.attr.state_focused}, grad2);
		states.addState(new int[] { -android.R.attr.state_enabled}, grad2);
		states.addState(new int[] {-android.R.attr.state_pressed}, grad); // regular state

		return states;
	}

	/**
	 * Returns the class's own flag, not View.isEnabled().
	 */
	public boolean isEnable() {
		return isEnable;
	}

}
