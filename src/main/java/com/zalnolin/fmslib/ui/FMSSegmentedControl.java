/*
 * A horizontal row of text buttons that act as mutually exclusive segments. The titles and the
 * selection index can come from XML attributes. Titles are kept in items and their views in
 * buttons, at matching positions. Each insert restyles every button, so the two ends get the end
 * backgrounds. A click reads the button's tag as its index, selects that segment and notifies the
 * listener. In momentary mode it then returns to the earlier selection. The selected segment is
 * shown by disabling its button and giving it a separate text colour.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDevice;


import java.util.ArrayList;

public class FMSSegmentedControl extends LinearLayout {

    public interface OnValueChangedListener {

        /**
         * Only a click calls this, once the new index is set; setSelectedSegmentIndex called
         * directly never does.
         */
        void valueChanged( FMSSegmentedControl view );
    }

    /**
     * Titles as CharSequence, at the same positions as buttons; both lists and the child views
     * must change together.
     */
    public ArrayList items;
    public ArrayList buttons;
    /**
     * -1 means nothing is selected; setSelectedSegmentIndex turns any out-of-range value into -1.
     */
    public int selectedSegmentIndex = -1;
    public boolean isMomentary = false;

    public OnValueChangedListener onValueChangedListener;

    public FMSSegmentedControl( Context context, AttributeSet attrs ) {
        super( context, attrs, 0 );
        setOrientation( LinearLayout.HORIZONTAL );

        items = new ArrayList();
        buttons = new ArrayList();

        TypedArray attrArray = context.obtainStyledAttributes( attrs,
                R.styleable.FMSSegmentedControl, 0, 0 );

        // Title attributes are at styleable indexes 1 to 5, and reading stops at the first missing
        // one, so titles at 1, 2 and 4 give only two segments.
        String itemString = attrArray.getString( 1 );
        if ( itemString != null ) {
            insertSegment( itemString, 0 );
            itemString = attrArray.getString( 2 );
            if ( itemString != null ) {
                insertSegment( itemString, 1 );
                itemString = attrArray.getString( 3 );
                if ( itemString != null ) {
                    insertSegment( itemString, 2 );
                    itemString = attrArray.getString( 4 );
                    if ( itemString != null ) {
                        insertSegment( itemString, 3 );
                        itemString = attrArray.getString( 5 );
                        if ( itemString != null ) {
                            insertSegment( itemString, 4 );
                        }
                    }
                }
            }
        }
        // The selection is applied after all segments exist, so the bounds check sees the final
        // count; it also reapplies the highlight that each insert reset.
        setSelectedSegmentIndex( attrArray.getInteger( 6, -1 ) );

        setIsMomentary( attrArray.getBoolean( 0, false ) );

        attrArray.recycle();
    }

    public boolean getIsMomentary() {
        return isMomentary;
    }

    public int getSelectedSegmentIndex() {
        return this.selectedSegmentIndex;
    }

    /**
     * Clamping keeps the index valid for ArrayList.add and addView: with three items, -2 becomes 0
     * and 7 becomes 3, which appends.
     */
    public final void insertSegment( CharSequence title, int insertAtIndex ) {

        // If out of bounds, add it at the beginning or end
        if ( insertAtIndex < 0 ) {
            insertAtIndex = 0;
        } else if ( insertAtIndex > items.size() ) {
            insertAtIndex = items.size();
        }

        items.add( insertAtIndex, title );

        FMSTextView button = new FMSTextView( getContext(), null );
        buttons.add( insertAtIndex, button );
        this.addView( button, insertAtIndex );

        // Every button is restyled, because adding at an end changes which buttons are left,
        // middle or right. This also re-enables every button and resets its colour, so the
        // selected look is lost until setSelectedSegmentIndex runs again.
        updateSegmentStyles();
    }

    /**
     * The listener is not called here.
     */
    public void removeAllSegments() {
        items.clear();
        buttons.clear();
        removeAllViews();
        selectedSegmentIndex = -1;
    }

    public void setIsMomentary( boolean isMomentary ) {
        this.isMomentary = isMomentary;
    }

    public void setOnValueChangedListener(
            OnValueChangedListener onValueChangedListener ) {

        this.onValueChangedListener = onValueChangedListener;
    }

    /**
     * Out-of-range input, e.g. 5 with three items, becomes -1 and leaves every button enabled with
     * the normal tint.
     */
    public void setSelectedSegmentIndex( int index ) {

        // Check bounds
        if ( index < 0 || index >= items.size() ) {
           index = -1;
        }

        this.selectedSegmentIndex = index;

        for ( int i = 0 ; i < items.size() ; ++i ) {
            FMSTextView button = (FMSTextView)buttons.get( i );

            // If selected, disable it and use the selected tint
            if ( i == this.selectedSegmentIndex ) {
                // A disabled button gets no clicks, so tapping the selected segment again does not
                // call the listener.
                button.setEnabled( false );

                button.setTextColor( getResources().getColor(
                        R.color.fmsSegmentedControlSelectedTint ) );
            } else {
                button.setEnabled( true );

                button.setTextColor( getResources().getColor(
                        R.color.fmsSegmentedControlTint ) );
            }
        }
    }

    public void updateSegmentStyles() {
        for ( int i = 0 ; i < buttons.size() ; ++i ) {
            FMSTextView button = (FMSTextView)buttons.get( i );

            // Single, left, right or middle background
            int resId;
            // A lone button gets the single background; otherwise four buttons get left, middle,
            // middle, right.
            if ( buttons.size() == 1 ) {
                resId = R.drawable.fmssegmentedcontrol_single;
            } else if ( i == 0 ) {
                resId = R.drawable.fmssegmentedcontrol_left;
            } else if ( i == buttons.size()-1 ) {
                resId = R.drawable.fmssegmentedcontrol_right;
            } else {
                resId = R.drawable.fmssegmentedcontrol_middle;
            }

            LinearLayout.LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT );
            // Equal weights share the spare row width among the segments, and the 3dp margin on
            // each side keeps neighbours apart.
            params.weight = 1;
            params.height = getResources().getDimensionPixelSize(
                    R.dimen.fmsSegmentedControlHeight );
            params.leftMargin = FMSDevice.dpToPx(
                    getContext(), 3 );
            params.rightMargin = params.leftMargin;

            // Apply the background
            button.setBackgroundResource( resId );

            // Other necessary setup
            button.setLayoutParams( params );
            button.setText( (CharSequence)items.get( i ) );
            button.setAllCaps( false );
            button.setId( 2131297245+i );
            button.setEnabled( true );
            button.setPadding( 2, 2, 2, 2 );
            button.setTextColor( getResources().getColor(
                    R.color.fmsSegmentedControlTint ) );
            button.setTypeface( Typeface.SANS_SERIF );
            // The tag holds the position as an Integer for the click handler; restyling after each
            // insert keeps it matched to the current order.
            button.setTag( i );
            button.setOnClickListener( onClickListener );
            button.setGravity( Gravity.CENTER );
        }
    }

    public final OnClickListener onClickListener =
            new OnClickListener() {
        @Override
        public void onClick( View view ) {

            // Get the index of the clicked segment
            Integer newSelection = (Integer)view.getTag();

            // If it has an index, select the segment with it.
            if ( newSelection != null ) {
                // Saved before the change, so momentary mode can return to it.
                int previousSelection = selectedSegmentIndex;
                setSelectedSegmentIndex( newSelection.intValue() );

                // If there is a value change listener, call it
                if ( onValueChangedListener != null ) {
                    // The listener runs while the clicked index is still set, so
                    // getSelectedSegmentIndex returns it even in momentary mode.
                    onValueChangedListener.valueChanged( FMSSegmentedControl.this );
                }

                // If it is a momentary control, restore it to the previously
                // selected segment
                if ( isMomentary ) {
                    setSelectedSegmentIndex( previousSelection );
                }
            }
        }
    };
}
