package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDevice;

import java.util.List;

/**
 * The bar at the bottom of a navigation controller, showing the top fragment's toolbar items
 * in a row; flexible space items share the free room.
 */
public class FMSToolbar extends LinearLayout {

    public FMSToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.fmsToolbarColor, context.getTheme()));
        setMinimumHeight(FMSDevice.dpToPx(context, 49));
        final int margin = getResources().getDimensionPixelSize(R.dimen.fmsToolbarButtonMargin);
        setPadding(margin, 0, margin, 0);
    }

    public void setItems(final List<? extends View> items) {
        removeAllViews();
        if (items == null) {
            return;
        }
        for (final View item : items) {
            if (item == null) {
                continue;
            }
            if (item.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            final boolean flexible = item instanceof FMSBarButtonItem && ((FMSBarButtonItem) item).isFlexibleSpace;
            final LayoutParams params = new LayoutParams(flexible ? 0 : LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            params.weight = flexible ? 1 : 0;
            addView(item, params);
        }
    }
}
