/*
 * Runs one of two deferred actions, chosen by the selector passed to the constructor together with
 * a target, an argument and a flag. Selector 0 treats the target as an FMSFragment and dismisses
 * the fragment it presents, passing the argument on as the dismissal completion. Any other
 * selector treats the target as a Context and sets or clears its notification delegate. It then
 * completes the argument, a TaskCompletionSource, whatever the outcome.
 */
package com.zalnolin.fmslib.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.tracing.Trace;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FMSFragment$$ExternalSyntheticLambda2 implements Runnable {
    /**
     * Selects the branch in run(): 0 runs the fragment dismissal, and every other value runs the
     * notification-delegate branch.
     */
    public final int classId;
    public final Object target;
    public final boolean flag;
    public final Object argument;

    public FMSFragment$$ExternalSyntheticLambda2(int classId, Object target, Object argument, boolean flag) {
        this.classId = classId;
        this.target = target;
        this.flag = flag;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int id = this.classId;
        Object argumentObject = this.argument;
        Object targetObject = this.target;
        switch (id) {
            case 0:
                FMSFragment fragment = (FMSFragment) targetObject;
                boolean animated = this.flag;
                Runnable completion = (Runnable) argumentObject;
                FragmentManager parentFragmentManager;
                try {
                    parentFragmentManager = fragment.getParentFragmentManager();
                } catch (IllegalStateException e) {
                    FMSLog.log("User probably force-quit the app.", 1, e);
                    return;
                }
                // The presented fragment hears viewWillDisappear before any transaction is built.
                // The presenter hears viewWillAppear only for style 1, because that is the only
                // path that re-shows it.
                fragment.presentedFragment.callViewWillDisappear(animated);
                if (fragment.presentedFragment.modalPresentationStyle == 1) {
                    fragment.viewWillAppear(animated);
                }
                // Stored on the presented fragment so that its own onDismiss or onPause can run
                // the callback once it actually goes away.
                fragment.presentedFragment.dismissCompletion = completion;
                // After the activity has saved its state no transaction is attempted, but the
                // presented link below is still cleared.
                if (!fragment.fragmentActivity.onSaveInstanceStateWasCalled) {
                    FragmentTransaction fragmentTransaction = parentFragmentManager.beginTransaction();
                    FMSFragment dismissedFragment = fragment.presentedFragment;
                    if (dismissedFragment.modalPresentationStyle == 1) {
                        if (animated) {
                            // Only the exit animation is set, so the removed fragment slides out;
                            // 0 leaves the other three slots without animation.
                            fragmentTransaction.setCustomAnimations(0, R.anim.fms_fragment_slide_down_exit, 0, 0);
                        }
                        fragmentTransaction.remove(dismissedFragment);
                        fragmentTransaction.show(fragment);
                        FMSFragment committedFragment = fragment.presentedFragment;
                        fragmentTransaction.runOnCommit(new FMSFragmentLambda4(fragment, committedFragment, animated, 1));
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        // Other styles were shown as a dialog, so dismissing the dialog leads to
                        // onDismiss, which runs the stored completion.
                        dismissedFragment.dismissAllowingStateLoss();
                    }
                }
                fragment.presentedFragment = null;
                return;
            default:
                Context context = (Context) targetObject;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) argumentObject;
                boolean enabled = this.flag;
                try {
                    // Returns early when the calling uid is not this app's uid; the finally block
                    // still completes the task.
                    if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                        return;
                    }
                    SharedPreferences.Editor edit = Trace.getPreference(context).edit();
                    // Records that the delegate setup ran, in the preferences returned by
                    // Trace.getPreference(context).
                    edit.putBoolean("proxy_notification_initialized", true);
                    edit.apply();
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (enabled) {
                        notificationManager.setNotificationDelegate("com.google.android.gms");
                        return;
                    } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                        notificationManager.setNotificationDelegate(null);
                        return;
                    }
                    return;
                } finally {
                    // Runs on every exit from the try, including the early returns, so waiters on
                    // the task are released with a null result.
                    taskCompletionSource.trySetResult(null);
                }
        }
    }
}
