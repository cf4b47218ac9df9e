/*
 * A click listener bound to one activity that acts on it according to a fixed kind code. The code
 * is chosen at construction and cannot change, so each listener instance always does the same
 * thing on every click.
 */
package com.zalnolin.moblcontent.utils;

import android.app.Activity;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener
{
    public final int kind;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
    	// kind 1 closes the activity and terminates the process; every other kind goes back
    	switch (kind)
        {
            case 0:
                this.activity.onBackPressed();
                return;
            case 1:
                // finish() is called first so the activity is asked to close before System.exit(0)
                // ends the whole process with status 0.
                this.activity.finish();
                System.exit(0);
                return;
            case 2:
                this.activity.onBackPressed();
                return;
            default:
                this.activity.onBackPressed();
                return;
        }
    }
}
