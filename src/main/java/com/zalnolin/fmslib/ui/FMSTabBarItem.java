package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An item of an {@link FMSTabBar}: one of the views in the bar's row.
 */
public class FMSTabBarItem extends View {

    public FMSTabBarItem( Context context, AttributeSet attrs ) {
        super( context, attrs, 0, 0 );
    }
}
