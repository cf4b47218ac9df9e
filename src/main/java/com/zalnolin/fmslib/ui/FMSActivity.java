package com.zalnolin.fmslib.ui;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Base activity. Keeps track of the activity in the foreground.
 */
public class FMSActivity extends AppCompatActivity {
    /** The presentation style a new {@link FMSFragment} gets: 1 = full screen, 2 = form sheet. */
    public static int automaticModalPresentationStyle = 1;

    public static WeakReference<FMSActivity> foregroundActivityReference;

    /**
     * @return The activity that is resumed right now, or null.
     */
    public static FMSActivity foregroundActivity() {
        // Copied to a local so that the null check and get() read the same reference.
        final WeakReference<FMSActivity> reference = foregroundActivityReference;
        return reference == null ? null : reference.get();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume. A weak reference lets a finished activity still be
        // garbage-collected.
        foregroundActivityReference = new WeakReference<>(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only while it still points at this activity, so a different activity that
        // resumed first is never dropped.
        if (foregroundActivity() == this) {
            foregroundActivityReference = null;
        }
    }

    /**
     * @return The width of the screen in density-independent pixels.
     */
    public float getWidthDp() {
        return getResources().getConfiguration().screenWidthDp;
    }
}
