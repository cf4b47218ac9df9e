/*
 * Shows text in one of two colors picked by view state. The colors come from the Options
 * styleable: a usual color (index 8, white if unset) and a pressed color (index 4, the usual color
 * if unset). The constructor reads both, builds a ColorStateList and sets it as the text color. In
 * edit mode nothing is read, and the inherited text color stays.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class ButtonTextView extends FMSTextView {

	private int valueUsualColor;
	private int valuePressedColor;


	public ButtonTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
			valueUsualColor = a.getColor(8, Color.WHITE); 
			// Because the pressed color falls back to the usual one, a view without index 4 shows
			// one color in every state.
			valuePressedColor = a.getColor(4, valueUsualColor); 
			a.recycle();

			//Bootstrap views' colors
			setBackgroundColors();
		}
	}

	public ButtonTextView(Context context) {
		this(context, null);
	}

	/**
	 * Function sets and 'drawables' the right colors for the button.
	 * 
	 */
	private void setBackgroundColors() {
		super.setTextColor(setDrawableForTextView());
	}

	private ColorStateList setDrawableForTextView() {
		// ColorStateList uses the first row that matches, so order matters. A disabled view gets
		// the first color even while pressed, and WILD_CARD catches any state left over.
		int[][] states =             new int[][] { 
				new int[] { -android.R.attr.state_enabled}, // disabled
				new int[] { android.R.attr.state_focused}, // focused
				new int[] { android.R.attr.state_pressed}, // pressed
				new int[] { -android.R.attr.state_pressed}, // default
				StateSet.WILD_CARD 
		};
		
		int[] colors;
		// The branch is chosen from isEnabled() once, at construction; the list is not rebuilt
		// here when the enabled state changes later.
		if(isEnabled()) {
			colors =  new int[] {    
					valuePressedColor,  // disabled color
					valuePressedColor, //focused color
					valuePressedColor, // pressed color
					valueUsualColor, // default
					valueUsualColor   //OVERALL
					
		
			};
		}
		else {
			colors =  new int[] {   
					valueUsualColor,  // disabled color
					valueUsualColor, // focused color
					valueUsualColor, // pressed color
					valuePressedColor, // default
					valuePressedColor   //THE REST OF STATES
		
			};
		}
		ColorStateList myList = new ColorStateList(states, colors);
		return myList;
	}

}
