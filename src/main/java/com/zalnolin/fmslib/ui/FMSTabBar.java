/*
 * A bar with a 1dp grey line along its top and a horizontal row placed below that line. setItems
 * copies the given list, empties the row and the bar, then adds the line and the row again, sized
 * from dimension resources. getItems returns the stored list. If there is none, it collects item
 * views from the first child when that is a LinearLayout, otherwise from the internal row.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDevice;

import java.util.ArrayList;
import java.util.List;

public class FMSTabBar extends RelativeLayout {

    /**
     * Null until setItems or a non-empty getItems scan fills it; setItems(null) sets it back to
     * null.
     */
    public ArrayList<FMSTabBarItem> items;

    /**
     * Created once in the constructor and attached only when setItems runs with a non-null list.
     */
    public final LinearLayout linearLayout;

    public FMSTabBar( Context context, AttributeSet attrs ) {
        super( context, attrs, 0, 0 );

        // Setup layout programmatically
        linearLayout = new LinearLayout( context );
        setBackgroundColor( context.getResources().getColor(
                R.color.fmsTabBarColor ) );
    }

    /**
     * Non-functional method, always returns null.
     */
    public FMSTabBarDelegate getDelegate() {
        return null;
    }

    public ArrayList<FMSTabBarItem> getItems() {
        if ( items == null ) {
            ArrayList<FMSTabBarItem> alreadySetItems =
                    new ArrayList<FMSTabBarItem>();

            // Views from XML are looked for in a first child that is a LinearLayout. Every child
            // found is cast to FMSTabBarItem, so any other view type there throws
            // ClassCastException.
            View first = getChildAt( 0 );
            LinearLayout outerRow = first instanceof LinearLayout ?
                    (LinearLayout)first : linearLayout;

            // Extract the items from the specified view
            for ( int i = 0 ; i < outerRow.getChildCount() ; ++i ) {
                View child = outerRow.getChildAt( i );
                alreadySetItems.add( (FMSTabBarItem)child );
            }

            // An empty scan leaves items null, so the next call scans again.
            if ( !alreadySetItems.isEmpty() ) {
                items = alreadySetItems;
            }
        }
        return items;
    }

    /**
     * Non-functional method, always returns null.
     */
    public FMSTabBarItem getSelectedItem() {
        return null;
    }

    /**
     * Non-functional method.
     */
    public void setDelegate( FMSTabBarDelegate delegate ) {
        // Does nothing
    }

    public void setItems( List<FMSTabBarItem> newItems ) {

        final LinearLayout linearLayout = this.linearLayout;

        // Always remove all views regardless
        linearLayout.removeAllViews();

        // If no items, clear them
        if ( newItems == null ) {
            // The early return leaves any line and row added by an earlier call in place, with the
            // row now empty.
            items = null;
            return;
        }

        // Reset items
        this.items = new ArrayList<FMSTabBarItem>( newItems );

        for ( FMSTabBarItem item : newItems ) {
            // Do nothing
        }

        Context context = getContext();

        // Clearing the bar's own children keeps repeated calls from stacking extra lines and rows.
        removeAllViews();

        //to create a line to separate tab bar from the rest of the layout
        View vLine = new View( context);
        vLine.setBackgroundColor(context.getResources().getColor(R.color.fmsSystemGrey3));
            RelativeLayout.LayoutParams leftlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                FMSDevice.dpToPx(context, 1));

        leftlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        leftlp.addRule(RelativeLayout.ALIGN_PARENT_START);
        vLine.setLayoutParams(leftlp);
        // The line needs an id so that the row's BELOW rule can refer to it.
        vLine.setId(R.id.fmsRootFragmentContainer);
        addView(vLine);

        int dimen = (int) getResources().getDimension(R.dimen.fmsTabBarButtonHeight);

        // Horizontal row for the items, placed below the line
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                dimen);

         llp.leftMargin = (int) getResources().getDimension(R.dimen.fmsTabBarButtonMargin);
        llp.rightMargin = (int) getResources().getDimension(R.dimen.fmsToolbarButtonMargin);

        llp.addRule(RelativeLayout.BELOW, vLine.getId());
       linearLayout.setLayoutParams(llp);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(linearLayout);
    }

    /**
     * Non-functional method.
     */
    public void setSelectedItem( FMSTabBarItem item ) {
        if ( items.contains( item) ) {
            for ( FMSTabBarItem oldItem : items ) {
                // Do nothing
            }
        }
    }
}
