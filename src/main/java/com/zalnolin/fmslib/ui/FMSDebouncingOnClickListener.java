package com.zalnolin.fmslib.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click arriving too soon after the previous one,
 * so a double tap does not run the action twice.
 */
public abstract class FMSDebouncingOnClickListener implements View.OnClickListener {
    public static final long DEBOUNCE_INTERVAL_MILLIS = 500;

    public long lastClickTime = 0;

    @Override
    public final void onClick(final View view) {
        final long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < DEBOUNCE_INTERVAL_MILLIS) {
            return;
        }
        lastClickTime = now;
        doClick(view);
    }

    public abstract void doClick(View view);
}
