/*
 * Adds the system window insets to fixed base paddings on the left, right and bottom of a view,
 * and keeps its current top padding.
 */
package com.zalnolin.fmslib.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads the target view by the left, right and bottom insets on top of its base padding.
 */
public class FMSFragmentLambda7 implements OnApplyWindowInsetsListener {
    public final View target;
    /**
     * The base paddings are kept separately, so later inset passes do not add up. For example, a
     * base of 16 with a left inset of 24 gives 40, and an inset of 0 returns it to 16.
     */
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingBottom;

    public FMSFragmentLambda7(final View insetsTarget, final int insetsPaddingLeft, final int insetsPaddingRight, final int insetsPaddingBottom) {
        target = insetsTarget;
        paddingLeft = insetsPaddingLeft;
        paddingRight = insetsPaddingRight;
        paddingBottom = insetsPaddingBottom;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull final View v, @NonNull final WindowInsetsCompat windowInsets) {
        final Insets inset = windowInsets.getSystemWindowInsets();
        // target is padded, not v, so the view that receives the insets can differ from the one
        // padded.
        target.setPadding(paddingLeft+inset.left, target.getPaddingTop(), paddingRight+inset.right, paddingBottom+inset.bottom);
        // The insets are returned unchanged.
        return windowInsets;
    }
}
