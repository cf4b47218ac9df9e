/*
 * Tracks activity lifecycle counts on the FMSApplication and derives foreground and background
 * from them: when as many activities have stopped as have started, the app is in the background.
 */
package com.zalnolin.fmslib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the activities' starts, stops, resumes and pauses in the FMSApplication and tells it
 * when the app enters the background (no activity started) or the foreground again.
 */
final class FMSActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final FMSApplication application;

    FMSActivityLifecycleCallbacks(FMSApplication application) {
        this.application = application;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Checked before the increment: with started 3 and stopped 3 the app was in the
        // background, so this fourth start reports the foreground. Moving between activities does
        // not trip this, since the new activity starts before the old one stops.
        boolean wasInBackground = application.started == application.stopped;
        application.started++;
        if (wasInBackground) {
            application.applicationDidEnterForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        application.stopped++;
        if (application.started == application.stopped) {
            application.applicationDidEnterBackground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        application.resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        application.paused++;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
