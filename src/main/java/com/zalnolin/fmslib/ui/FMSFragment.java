/*
 * Gives fragments a modal presentation model: one fragment presents another, keeps a link to it
 * and later dismisses it, with will/did appear and disappear hooks around each change. Work that
 * needs a view, such as presenting, dismissing and presentation completions, goes through
 * queueRunnable. That work is held in a list until onViewCreated drains it, and after that it runs
 * at once. A dismissal stores its completion on the presented fragment, which runs it from
 * onDismiss when shown as a dialog or from onPause otherwise. Each fragment carries a random
 * identifier that is saved in its state bundle and restored in onCreate. A restore is announced
 * through FMSNotificationCenter, along with every creation.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import android.view.ViewOutlineProvider;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotification;
import com.zalnolin.fmslib.FMSNotificationCenter;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Base fragment with presentation, dismissal and navigation support.
 */
public class FMSFragment extends DialogFragment implements View.OnLayoutChangeListener {
    /**
     * Runs at most once and is then cleared, from onDismiss in dialog mode or from onPause
     * otherwise.
     */
    public Runnable dismissCompletion;
    public FMSFragmentActivity fragmentActivity;
    public String fragmentIdentifier;
    public FMSNotificationCenter.Observer fragmentRestoredObserver;
    public FMSNavigationController navigationController;
    public FMSFragment presentedFragment;
    public FMSFragment presentingFragment;
    public ArrayList toolbarItems;
    /**
     * Not read or written anywhere in this class.
     */
    public boolean wasPoppedFromNavigationController;
    public FMSNavigationItem navigationItem = null;
    public boolean viewWasCreated = false;
    public boolean isAttached = false;
    /**
     * Holds work queued before the view exists. It becomes null once processRunnables has drained
     * it, and from then on queueRunnable runs work immediately.
     */
    public ArrayList<Runnable> runnables = new ArrayList<>();
    /**
     * Style 1 takes the transaction path, which hides or shows the presenter. Any other value is
     * dismissed as a dialog.
     */
    public int modalPresentationStyle;

    public FMSFragment() {
        super();
        // A retained instance survives configuration changes, so the links, the queue and the
        // completion held in fields are kept across them.
        this.setRetainInstance(true);

        modalPresentationStyle = FMSActivity.automaticModalPresentationStyle;
    }

    /**
     * Convenience method to apply the system bar insets to a view's left, right and bottom margins.
     */
    public static void addBottomInsetsToViewMargins(final View view) {
        // The view's layout params must be MarginLayoutParams, or this cast throws
        // ClassCastException.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The margins are captured once, so repeated inset dispatches do not pile up. For example,
        // a bottom margin of 16 with a 48 inset gives 64, and a later dispatch with a 0 inset
        // brings it back to 16.
        final int originalLeftMargin = layoutParams.leftMargin;
        final int originalRightMargin = layoutParams.rightMargin;
        final int originalBottomMargin = layoutParams.bottomMargin;

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat windowInsetsCompat) {
                Insets safeInsets = windowInsetsCompat.getSystemWindowInsets();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.leftMargin = originalLeftMargin + safeInsets.left;
                layoutParams.bottomMargin = originalBottomMargin + safeInsets.bottom;
                layoutParams.rightMargin = originalRightMargin + safeInsets.right;
                v.setLayoutParams(layoutParams);
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsetsCompat;
            }
        });
    }

    /**
     * Convenience to set bottom insets.
     */
    public static void addBottomInsetsToViewPadding(final View view) {
        // Initial padding for the item
        final int originalLeftPadding = view.getPaddingLeft();
        final int originalRightPadding = view.getPaddingRight();
        final int originalBottomPadding = view.getPaddingBottom();

        // The original paddings are read before the listener is installed, so the listener gets
        // fixed base values to work from.
        ViewCompat.setOnApplyWindowInsetsListener(view, new FMSFragmentLambda7(view, originalLeftPadding,
                originalRightPadding, originalBottomPadding));
    }

    public final void callViewDidAppear(boolean animated) {
        // viewWasCreated is set only at the end of onViewCreated, so hook calls made before then
        // are logged and dropped.
        if (viewWasCreated) {
            viewDidAppear(animated);
        } else {
            FMSLog.e("Not calling viewDidAppear because the view hasn't been created yet.");
        }
    }

    public final void callViewDidDisappear(boolean animated) {
        if (viewWasCreated) {
            viewDidDisappear(animated);
        } else {
            FMSLog.e("Not calling viewDidDisappear because the view hasn't been created yet.");
        }
    }

    public final void callViewWillDisappear(boolean animated) {
        if (viewWasCreated) {
            viewWillDisappear(animated);
        } else {
            FMSLog.e("Not calling viewWillDisappear because the view hasn't been created yet.");
        }
    }

    /**
     * Dismisses the fragment presented by this one, or asks the presenting fragment to do so.
     * @param animated Whether the navigation should be animated.
     * @param completion A runnable executed when the dismissal is complete.
     */
    public final void dismiss(final boolean animated, final Runnable completion) {
        // With nothing presented, the call goes to the presenter, so a presented fragment can
        // dismiss itself. With neither link set, nothing happens and the completion never runs.
        if (presentedFragment == null) {
            if (presentingFragment != null) {
                presentingFragment.dismiss(animated, completion);
            }
            return;
        }
        // Deferred until this fragment's view exists. The steps match selector 0 of
        // FMSFragment$$ExternalSyntheticLambda2.
        queueRunnable(() -> {
            final FragmentManager fragmentManager;
            try {
                fragmentManager = getParentFragmentManager();
            } catch (final IllegalStateException stateException) {
                FMSLog.log("User probably force-quit the app.", 1,
                        stateException);
                return;
            }
            presentedFragment.callViewWillDisappear(animated);
            if (presentedFragment.modalPresentationStyle == 1) {
                viewWillAppear(animated);
            }
            presentedFragment.dismissCompletion = completion;

            // Skip the fragment transaction once the activity's state has been saved.
            if (!fragmentActivity.onSaveInstanceStateWasCalled) {
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (presentedFragment.modalPresentationStyle == 1) {
                    if (animated) {
                        transaction.setCustomAnimations(0, R.anim.fms_fragment_slide_down_exit, 0, 0);
                    }
                    transaction.remove(presentedFragment);
                    transaction.show(this);
                    // The action in FMSFragmentLambda4 (mode 1) runs only once the transaction has
                    // been committed.
                    transaction.runOnCommit(new FMSFragmentLambda4(this, presentedFragment, animated, 1));

                    transaction.commitAllowingStateLoss();
                } else {
                    presentedFragment.dismissAllowingStateLoss();
                }
            }

            // Cleared whether or not a transaction ran, so a second dismiss takes the forwarding
            // path above.
            presentedFragment = null;
        });
    }

    /**
     * @return The activity this {@link FMSFragment} is contained within.
     */
    public final FMSFragmentActivity getFragmentActivity() {
        // The activity is cached only when it is an FMSFragmentActivity; otherwise the field stays
        // null and the lookup is retried on the next call.
        if (fragmentActivity == null) {
            Activity activity = getActivity();
            if (activity instanceof FMSFragmentActivity) {
                fragmentActivity = (FMSFragmentActivity) activity;
            }
        }
        return fragmentActivity;
    }

    /**
     * This is a unique string for identifying this {@link FMSFragment}.
     *
     * Use this when you need to save a {@link FMSFragment} and restore it later.
     * @return A unique string.
     */
    public final String getFragmentIdentifier() {
        if (fragmentIdentifier == null) {
            // The identifier is created lazily, or restored in onCreate before this can run, so a
            // restored fragment keeps its old value.
            fragmentIdentifier = UUID.randomUUID().toString();
        }
        return fragmentIdentifier;
    }

    /**
     * @return The {@link FMSNavigationController} ancestor this {@link FMSFragment} is contained within.
     */
    public final FMSNavigationController getNavigationController() {
        // The lookup order is: this fragment itself, then an explicitly set controller, then a
        // recursive walk up the parent fragments. It returns null if none of them is a controller.
        if (this instanceof FMSNavigationController) {
            return (FMSNavigationController) this;
        } else if (navigationController != null) {
            return navigationController;
        } else {
            final Fragment parent = getParentFragment();
            if (parent instanceof FMSFragment) {
                return ((FMSFragment) parent).getNavigationController();
            }
        }
        return null;
    }

    /**
     * @return The navigation item of this fragment, created on first use.
     */
    public final FMSNavigationItem getNavigationItem() {
        // The controller is looked up on every call but used only when the item is first created,
        // so the item keeps the controller found at that moment.
        final FMSNavigationController navController = getNavigationController();
        if (navigationItem == null) {
            navigationItem = new FMSNavigationItem(navController);
        }
        return navigationItem;
    }

    /**
     * @return The toolbar items of this fragment.
     */
    public ArrayList getToolbarItems() {
        // May be null, since nothing in this class assigns the list.
        return toolbarItems;
    }

    /* Handles the back button.  Returns true if it was consumed.
     */
    public boolean handleBackButton() {
        // The innermost presented fragment gets the first chance to handle it. Example: A presents
        // B, and A.handleBackButton calls B.handleBackButton. B has no presented fragment but has
        // A as its presenter, so it dismisses, which forwards to A.dismiss and returns true.
        if (presentedFragment != null) {
            return presentedFragment.handleBackButton();
        } else if (presentingFragment != null) {
            dismiss(true, null);
            return true;
        }
        return false;
    }

    public final boolean isAttached() {
        return isAttached;
    }

    public boolean hidesBottomBarWhenPushed() {
        return false;
    }

    /**
     * Convenience method for running on the UI thread of the attached activity.
     * @param runnable The runnable to run.
     */
    public final void runOnUiThread(final Runnable runnable) {
        // When this fragment or its activity is not attached, the runnable is dropped and a fresh
        // Exception is logged to record the call stack.
        if (isAttached) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(runnable);
            } else {
                FMSLog.log("Attempt was made to run on UI thread, but we're not attached to an Activity!", 1,
                        new Exception());
            }
        } else {
            FMSLog.log("Attempt was made to run on UI thread, but we're not attached to a Context!", 1,
                    new Exception());
        }
    }

    @CallSuper
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        isAttached = true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FMSNotificationCenter notificationCenter = FMSNotificationCenter.getInstance();
        // Every fragment listens for restore notifications, including its own; the observer is
        // removed in onDestroy.
        fragmentRestoredObserver = FMSNotificationCenter.getInstance().addObserver("FMSFragment.fragmentRestored",
                new FMSFragmentLambda3(0, this, savedInstanceState));

        // A non-null bundle carries the identifier written in onSaveInstanceState, which marks
        // this instance as a restored one.
        if (savedInstanceState != null) {
            fragmentIdentifier = savedInstanceState.getString("FMSFragment.fragmentIdentifier");
        }

        // If the fragment identifier is not null, this means it was restored when onCreate was called.
        if (fragmentIdentifier == null) {
            getFragmentIdentifier();
        } else {
            // fragmentRestored is posted only for a restored identifier, while fragmentCreated
            // below is posted for every creation.
            notificationCenter.postNotification(
                new FMSNotification("FMSFragment.fragmentRestored", this, null));
        }
        notificationCenter.postNotification(
                new FMSNotification("FMSFragment.fragmentCreated", this, null));
        getFragmentActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // In dialog mode the window is made transparent and untitled, and taps outside do not
        // cancel it. No content view is returned here.
        if (getShowsDialog()) {
            final Dialog dialog = getDialog();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
        }

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FMSNotificationCenter.getInstance().removeObserver(fragmentRestoredObserver);
        fragmentRestoredObserver = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs only while this fragment is still its presenter's current presented fragment. If it
        // presents nothing itself, dismiss forwards to that presenter.
        if (presentingFragment != null && presentingFragment.presentedFragment == this) {
            dismiss(false, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    @CallSuper
    @Override
    public final void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // This is called whenever our dialog is dismissed for any reason.
        if (getShowsDialog()) {
            // Treat dialog dismissal as the view disappearing.
            callViewDidDisappear(false);
            if (dismissCompletion != null) {
                dismissCompletion.run();
                dismissCompletion = null;
            }
        }
    }

    @Override
    public final void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fragments not shown as a dialog run the completion on pause, since onDismiss skips it
        // for them.
        if (!getShowsDialog()) {
            // Only run the completion here when not shown as a dialog; otherwise onDismiss runs it.
            if (dismissCompletion != null) {
                dismissCompletion.run();
                dismissCompletion = null;
            }
        }
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        FMSLog.d("+FMSFragment.onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        // The identifiers of the presenting and presented fragments are stored too, only when
        // those links are set.
        savedInstanceState.putString("FMSFragment.fragmentIdentifier", fragmentIdentifier);

        if (presentingFragment != null) {
            savedInstanceState.putString("FMSFragment.presentingFragment", presentingFragment.fragmentIdentifier);
        }
        if (presentedFragment != null) {
            savedInstanceState.putString("FMSFragment.presentedFragment", presentedFragment.fragmentIdentifier);
        }
        FMSLog.d("-FMSFragment.onSaveInstanceState");
    }

    /** Subclasses must call through to this.  It runs the queued
     * runnables and marks the view as created.
     */
    @CallSuper
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(this);
        // Queued work runs here, before viewWasCreated is set at the end of this method. Hook
        // calls that this work makes on this fragment are therefore logged and dropped.
        processRunnables();
        // Make sure the view was set to fill the entire window.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The root view is forced to match its parent in both directions, whatever size its layout
        // asked for.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);

        if (getShowsDialog()) {
            view.setBackgroundResource(R.drawable.fms_ios_styled_dialog_bg);
            Context context = view.getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Each dimension is the larger of a fixed minimum and half the screen. For example, if
            // dpToPx gives 840 for 320 on a 1080-pixel-wide screen, the width is max(840, 540) =
            // 840.
            int width = Math.max(FMSDevice.dpToPx(context, 320),
                    metrics.widthPixels / 2);
            int height = Math.max(FMSDevice.dpToPx(context, 480),
                    metrics.heightPixels / 2);
            Window window = getDialog().getWindow();
            window.setLayout(width, height);
            WindowManager.LayoutParams params2 = window.getAttributes();
            // Darkens whatever lies behind the dialog window to 60%.
            params2.dimAmount = 0.6f;
            window.setAttributes(params2);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Clips the content to the outline of the dialog background drawable.
            view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            view.setClipToOutline(true);
        }
        viewWasCreated = true;

        // Replaces any insets listener already set on the root view with one that passes the
        // insets through unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> insets);
    }

    /**
     * Presentation happens from the outermost enclosing FMSFragment, so nested fragments delegate
     * upward before any hook fires.
     */
    public final void present(final FMSFragment presentedFragment, final boolean animated, final Runnable completion) {
        Fragment parent = getParentFragment();
        if (parent instanceof FMSFragment) {
            FMSFragment parentFragment = (FMSFragment) parent;
            parentFragment.present(presentedFragment, animated, completion);
            return;
        }
        // Only style 1 hides the presenter, so only then does it hear viewWillDisappear. The
        // presented fragment hears viewWillAppear at once, even before its view exists.
        if (presentedFragment.modalPresentationStyle == 1) {
            callViewWillDisappear(animated);
        }
        presentedFragment.viewWillAppear(animated);

        queueRunnable(new FMSFragmentLambda4(this, presentedFragment, animated, 0));
        // The completion waits in the presented fragment's queue, so it runs when that fragment's
        // view is created, or at once if the view already exists.
        if (completion != null) presentedFragment.queueRunnable(completion);
    }

    public final synchronized void processRunnables() {
        if (runnables != null) {
            // size() is read again on each pass, so work queued on the same fragment during the
            // loop also runs here. The lock is reentrant, so such a call appends to the list
            // rather than blocking.
            for (int i = 0; i < runnables.size(); i++) {
                runnables.get(i).run();
            }
            // Once the list is null, later calls are no-ops and queueRunnable runs work straight
            // away.
            runnables = null;
        }
    }

    public final synchronized void queueRunnable(final Runnable runnable) {
        if (runnables == null) {
            // Runs synchronously on the calling thread while the lock is held.
            runnable.run();
        } else {
            runnables.add(runnable);
        }
    }

    /**
     * Convenience method for setting the title of the {@link FMSNavigationBar}.  If no
     * {@link FMSNavigationBar} can be found, no action will occur.
     *
     * @param title The new title for your {@link FMSNavigationBar}.
     */
    public void setTitle(final String title) {
        FMSNavigationController controller = getNavigationController();
        // The title goes to both the navigation item and the controller's bar.
        if (controller != null && controller.getNavigationBar() != null) {
            FMSNavigationItem navItem = getNavigationItem();

            if (navItem != null) {
                navItem.setTitle(title);
            }
            controller.getNavigationBar().setTitle(title);
        } else  if (getView() instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) getView();
            // Search the view and see if we can find an FMSNavigationBar.  If so, set title to that.
            int count = viewGroup.getChildCount();
            // Only direct children of the root view are searched, and every FMSNavigationBar among
            // them gets the title.
            for (int i = 0; i < count; i++) {
                View v = viewGroup.getChildAt(i);
                if (v instanceof FMSNavigationBar) {
                    ((FMSNavigationBar) v).setTitle(title);
                }
            }
        } // If no FMSNavigationBar can be found, just do nothing.
    }

    /**
     * The four hooks below are empty by default and are reached through the callView* guards or
     * called directly by present and dismiss.
     */
    public void viewDidAppear(boolean animated) {

    }

    public void viewDidDisappear(boolean animated) {

    }

    public void viewWillAppear(boolean animated) { }

    public void viewWillDisappear(boolean animated) { }
}
